/*
 * Round-trip tests for the message layer: a Request, each JsonUpdate subtype and a BinaryDataPush
 * are turned into bytes or JSON, parsed back, and compared with the original through their JSON
 * and getters. Other tests check how Request validates fields against a Validation, how array
 * output keeps mixed numbers, what the BinaryUtils file and buffer helpers do, and how an error
 * Response turns back into an ExecuteException. The tests share only the fixed ID constant, and
 * each builds its own messages.
 */
package nl.garririo.backplanepublic.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import nl.garririo.backplane.appbase.library.DefaultErrorCode;
import nl.garririo.backplanepublic.common.utils.BinaryUtils;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MessagesTest {

	/**
	 * A fixed id gives every update in a test the same value, so JSON built before and after
	 * parsing can be compared exactly.
	 */
	private static final UUID ID = UUID.fromString("123e4567-e89b-12d3-a456-426614174000");

	@Test
	void aRequestComesBackUnchangedFromItsBytes() {
		// The auth node holds the token under hmac and the user under input.payload.username, and
		// the parsed request must read "ann" and "token" from those places.
		ObjectNode auth = Request.createObjectNode().put("hmac", "token");
		auth.putObject("input").putObject("payload").put("username", "ann");
		Request request = new Request("Bim.UploadModel.main").put("filename", "a.ifc").put("size", 12L)
				.auth(auth).attachStream("s1").attachStream("s2").setTimeOut(30, TimeUnit.SECONDS);

		// The byte constructor must undo toBytes; comparing the full JSON strings checks that the
		// auth, the attached streams and the timeout all survive, not just the fields asserted
		// after it.
		Request back = new Request(request.toBytes());

		assertEquals(request.toJson().toString(), back.toJson().toString());
		assertEquals("Bim.UploadModel.main", back.getTaskIdentifier().toString());
		assertEquals("ann", back.getUsername());
		assertEquals("token", back.getToken());
		assertEquals(30, back.getTimeOut());
		assertEquals(TimeUnit.SECONDS, back.getTimeUnit());
		assertEquals(request.getAttachedStreams(), back.getAttachedStreams());
	}

	@Test
	void validationAcceptsGoodInputAndRefusesMissingOrWrongFields() throws Exception {
		// This Validation declares STRING as its node type and returns the text, and the last
		// assertion shows that a numeric field is refused with InvalidFieldValueException.
		Validation text = new Validation() {
			@Override
			public JsonNodeType getNodeType() {
				return JsonNodeType.STRING;
			}

			@Override
			public Object validate(String fieldName, JsonNode node) {
				return node.asText();
			}
		};
		UUID uuid = UUID.randomUUID();
		Request request = new Request("Task").put("name", "Wall").put("uuid", uuid).put("size", 7L).put("status", "RUNNING");

		assertEquals("Wall", request.<String>validateInput("name", text));
		assertEquals(uuid, request.validateUuid("uuid"));
		assertEquals(7L, request.validateLong("size"));
		assertEquals(TaskStatus.RUNNING, request.validateEnum("status", TaskStatus.class));
		// With false as the third argument a missing field gives null, where the two-argument form
		// below throws MissingFieldException.
		assertEquals(null, request.<String>validateInput("other", text, false));

		assertEquals(CommonErrorCode.MISSING_FIELD, assertThrows(MissingFieldException.class, () -> request.validateInput("other", text)).getErrorCode());
		assertEquals(CommonErrorCode.MISSING_FIELD, assertThrows(RequestValidationException.class, () -> request.validateUuid("other")).getErrorCode());
		assertEquals(CommonErrorCode.MISSING_FIELD, assertThrows(RequestValidationException.class, () -> request.validateLong("other")).getErrorCode());
		// For a missing enum field only the exception type is checked, not its error code.
		assertThrows(RequestValidationException.class, () -> request.validateEnum("other", TaskStatus.class));
		// "Wall" is not a TaskStatus constant, so the code is INVALID_FIELD_VALUE rather than
		// MISSING_FIELD.
		assertEquals(CommonErrorCode.INVALID_FIELD_VALUE, assertThrows(RequestValidationException.class, () -> request.validateEnum("name", TaskStatus.class)).getErrorCode());
		assertThrows(InvalidFieldValueException.class, () -> request.validateInput("size", text));
	}

	@Test
	void everyUpdateTypeComesBackFromItsMessageBytesAndFromParsedText() {
		Response response = new Response(ID);
		response.put("count", 3);
		// The error node comes from a Response built from an error code, so the round trip also
		// covers a response that carries an error.
		response.setError(new Response(DefaultErrorCode.NO_DATA).getErrorNode());
		response.addStream(new LocalStreamDescriptor("stream-1", "model.ifc"));
		response.setExecutionTimeMs(7);
		ObjectNode data = Response.createObject().put("rows", 2);
		List<JsonUpdate> updates = List.of(response, new LogMessage(ID, "INFO", "uploaded"), new Progress(ID, "upload", 40),
				new StatusChange(ID, TaskStatus.QUEUED, TaskStatus.RUNNING), new DataPush(ID, "topic", data),
				new MetricValueUpdate(ID, "group.key", "key", 5L), new MetricDefinitionUpdate(ID, data), new TaskInfo(ID, data));

		for (JsonUpdate update : updates) {
			// Debug is switched on before encoding, so the debug flag must also survive both ways
			// back.
			update.setDebug(true);
			// Each update is rebuilt twice, once from its response type plus its message bytes and
			// once from its JSON alone, and both copies must match the class, the JSON and the
			// subtype.
			for (UpdateInterface back : List.of(JsonUpdate.create(update.getResponseType(), update.toMessageBytes()), JsonUpdate.create(update.toJson()))) {
				assertEquals(update.getClass(), back.getClass());
				assertEquals(update.toJson(), ((JsonUpdate) back).toJson());
				assertEquals(update.getSubType(), back.getSubType());
			}
		}
		// The JSON constructor of Response also reproduces the response exactly.
		assertEquals(response.toJson(), new Response(response.toJson()).toJson());
		Response backResponse = (Response) JsonUpdate.create(ResponseType.RESPONSE, response.toMessageBytes());
		// The attached stream added above must come back with key "stream-1" after parsing from
		// bytes.
		assertEquals("stream-1", backResponse.getAttachedStreams().iterator().next().getKey());

		byte[] bytes = "binary".getBytes(StandardCharsets.UTF_8);
		byte[] pushBytes = new BinaryDataPush(ID, "frame", ByteBuffer.wrap(bytes)).toMessageBytes();
		// The same push bytes must parse through JsonUpdate.create when given BINARY_DATA_PUSH and
		// through BinaryUpdate.create, and both keep the id, the subtype and the raw payload.
		for (UpdateInterface back : List.of(JsonUpdate.create(ResponseType.BINARY_DATA_PUSH, pushBytes), BinaryUpdate.create(pushBytes))) {
			BinaryDataPush push = (BinaryDataPush) back;
			assertEquals(ID, push.getId());
			assertEquals("frame", push.getSubType());
			assertArrayEquals(bytes, push.getBytes());
		}
	}

	@Test
	void aProjectRequestHasAnIdAndANumberOutputKeepsEveryNumber() {
		Request request = new Request("project", "Task");
		// The project-and-task constructor gives the request an id, and that id must survive
		// toBytes.
		assertEquals(request.getId(), new Request(request.toBytes()).getId());

		Response response = Response.createArrayResponse();
		// An int, a long and a double go in, and the output keeps each as written: "[1,2,3.5]".
		response.setOutput(List.<Number>of(1, 2L, 3.5));
		assertEquals("[1,2,3.5]", response.getArrayOutput().toString());
	}

	@Test
	void binaryUtilsReplacesAWholeFileAndComparesLengthBytesFromStart(@TempDir Path dir) throws IOException {
		Path file = Files.writeString(dir.resolve("file"), "OLD-CONTENT-LONGER");
		// Writing 3 bytes over an 18-byte file must leave exactly "new", so writeFully replaces
		// the whole file and does not overwrite its start in place.
		BinaryUtils.writeFully(BinaryUtils.toByteBuffer("new"), file);
		assertEquals("new", Files.readString(file));

		// The buffers differ only at index 4 ('e' against 'X'); the expected false means the range
		// given by 2 and 3 covers that index.
		assertFalse(BinaryUtils.equals(BinaryUtils.toByteBuffer("abcdefgh"), BinaryUtils.toByteBuffer("abcdXfgh"), 2, 3));
		// copyBuffer respects the limit of 3, so the copied backing array holds exactly "abc".
		assertArrayEquals("abc".getBytes(StandardCharsets.UTF_8), BinaryUtils.copyBuffer(BinaryUtils.toByteBuffer("abcdef").limit(3)).array());
	}

	@Test
	void anErrorResponseBecomesAnExecuteExceptionNamingItsCode() {
		Response error = new Response(DefaultErrorCode.FILE_ALREADY_EXISTS, "File exists");
		error.setId(ID);

		Response back = assertInstanceOf(Response.class, JsonUpdate.create(ResponseType.RESPONSE, error.toMessageBytes()));
		// The exception is built from the error node of the parsed response, not from the original
		// one.
		ExecuteException exception = new ExecuteException(back.getErrorNode());

		// name() is expected to give the enum's class name "DefaultErrorCode", not the constant
		// name, and getCode gives 29; passing a class loader to getErrorCode resolves the constant
		// itself.
		assertEquals("DefaultErrorCode", exception.getErrorCode().name());
		assertEquals(29, exception.getErrorCode().getCode());
		assertEquals("File exists", exception.getUserSafeMessage());
		assertEquals(DefaultErrorCode.FILE_ALREADY_EXISTS, back.getErrorCode(getClass().getClassLoader()));
	}
}
