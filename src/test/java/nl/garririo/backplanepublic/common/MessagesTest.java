package nl.garririo.backplanepublic.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import nl.garririo.backplane.appbase.library.DefaultErrorCode;

import org.junit.jupiter.api.Test;

class MessagesTest {

	private static final UUID ID = UUID.fromString("123e4567-e89b-12d3-a456-426614174000");

	@Test
	void aRequestComesBackUnchangedFromItsBytes() {
		ObjectNode auth = Request.createObjectNode().put("hmac", "token");
		auth.putObject("input").putObject("payload").put("username", "ann");
		Request request = new Request("Bim.UploadModel.main").put("filename", "a.ifc").put("size", 12L)
				.auth(auth).attachStream("s1").attachStream("s2").setTimeOut(30, TimeUnit.SECONDS);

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
		assertEquals(null, request.<String>validateInput("other", text, false));

		assertEquals(CommonErrorCode.MISSING_FIELD, assertThrows(MissingFieldException.class, () -> request.validateInput("other", text)).getErrorCode());
		assertEquals(CommonErrorCode.MISSING_FIELD, assertThrows(RequestValidationException.class, () -> request.validateUuid("other")).getErrorCode());
		assertEquals(CommonErrorCode.MISSING_FIELD, assertThrows(RequestValidationException.class, () -> request.validateLong("other")).getErrorCode());
		assertThrows(RequestValidationException.class, () -> request.validateEnum("other", TaskStatus.class));
		assertEquals(CommonErrorCode.INVALID_FIELD_VALUE, assertThrows(RequestValidationException.class, () -> request.validateEnum("name", TaskStatus.class)).getErrorCode());
		assertThrows(InvalidFieldValueException.class, () -> request.validateInput("size", text));
	}

	@Test
	void everyUpdateTypeComesBackFromItsMessageBytes() {
		Response response = new Response(ID);
		response.put("count", 3);
		response.setError(new Response(DefaultErrorCode.NO_DATA).getErrorNode());
		response.addStream(new LocalStreamDescriptor("stream-1", "model.ifc"));
		ObjectNode data = Response.createObject().put("rows", 2);
		List<JsonUpdate> updates = List.of(response, new LogMessage(ID, "INFO", "uploaded"), new Progress(ID, "upload", 40),
				new StatusChange(ID, TaskStatus.QUEUED, TaskStatus.RUNNING), new DataPush(ID, "topic", data),
				new MetricValueUpdate(ID, "group.key", "key", "5"), new MetricDefinitionUpdate(ID, data));

		for (JsonUpdate update : updates) {
			UpdateInterface back = JsonUpdate.create(update.getResponseType(), update.toMessageBytes());
			assertEquals(update.getClass(), back.getClass());
			assertEquals(update.toJson(), ((JsonUpdate) back).toJson());
			assertEquals(update.getSubType(), back.getSubType());
		}
		Response backResponse = (Response) JsonUpdate.create(ResponseType.RESPONSE, response.toMessageBytes());
		assertEquals("stream-1", backResponse.getAttachedStreams().iterator().next().getKey());

		// TaskInfo keeps the whole message node as its data.
		TaskInfo info = (TaskInfo) JsonUpdate.create(ResponseType.TASK_INFO, new TaskInfo(ID, data).toMessageBytes());
		assertEquals(ID, info.getId());
		assertEquals(data, info.getData().get("data"));

		byte[] bytes = "binary".getBytes(StandardCharsets.UTF_8);
		BinaryDataPush push = (BinaryDataPush) JsonUpdate.create(ResponseType.BINARY_DATA_PUSH,
				new BinaryDataPush(ID, "frame", ByteBuffer.wrap(bytes)).toMessageBytes());
		assertEquals(ID, push.getId());
		assertEquals("frame", push.getSubType());
		assertArrayEquals(bytes, push.getBytes());
	}

	@Test
	void anErrorResponseBecomesAnExecuteExceptionNamingItsCode() {
		Response error = new Response(DefaultErrorCode.FILE_ALREADY_EXISTS, "File exists");
		error.setId(ID);

		Response back = assertInstanceOf(Response.class, JsonUpdate.create(ResponseType.RESPONSE, error.toMessageBytes()));
		ExecuteException exception = new ExecuteException(back.getErrorNode());

		assertEquals("DefaultErrorCode", exception.getErrorCode().name());
		assertEquals(29, exception.getErrorCode().getCode());
		assertEquals("File exists", exception.getUserSafeMessage());
		assertEquals(DefaultErrorCode.FILE_ALREADY_EXISTS, back.getErrorCode(getClass().getClassLoader()));
	}
}
