/*
 * Response is the reply message: it holds either an error object or an output JSON value, plus
 * optional stream descriptors, execution time and a debug flag, and turns all of these into one
 * JSON object and back. Output starts unset. The first mutator that is called decides its shape:
 * put and set make it an object, while add and getArrayOutput make it an array. Mixing the two
 * shapes later fails with a cast error or "No array". toJson and toMessageBytes serialise the
 * message, setData reads the same keys back, and fromBytes checks the "type" field before building
 * a Response from the bytes.
 */
package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.common.base.Charsets;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Response extends JsonUpdate {
	/**
	 * Shared mapper used for building nodes and for converting beans. The static block configures
	 * it once, before any instance exists.
	 */
	public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
	private static final Logger LOGGER = LoggerFactory.getLogger(Response.class);

	static {
		OBJECT_MAPPER.registerModule(new JavaTimeModule());
		// java.time values are written as ISO-style strings rather than numeric timestamps.
		OBJECT_MAPPER.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
		// With this off, beans that have no properties convert to {} instead of throwing, which
		// matters for add(Object) and createObjectResponse(Object).
		OBJECT_MAPPER.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
	}

	/**
	 * Non-null marks the response as an error; hasError and hasErrorCode both test only this
	 * field.
	 */
	private ObjectNode errorNode;
	/**
	 * Null means "not yet set": toJson writes it as JSON null, and the lazy mutators replace it
	 * with an object or an array.
	 */
	private JsonNode output;
	/**
	 * Used only by the streaming path; canBeStreamed reports whether it is set.
	 */
	private JsonStreamer outputAsStreamer;
	/**
	 * Created lazily by addStream or replaced by setData, and written under "streams" only when
	 * non-empty.
	 */
	private Set<StreamDescriptor> attachedStreams;
	private Set<NewStreamDescriptor> attachedNewStreams;
	private long executionTimeMs;
	private boolean debug;

	public Response() {
		// The cast selects the UUID constructor of the superclass over the byte[] one, which a
		// bare null could not.
		super((UUID) null);
	}

	public Response(ErrorCode code, Throwable e) {
		this(code);
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		// ObjectNode.put replaces existing keys, so the exception's message overwrites the message
		// from the ErrorCode that this(code) stored.
		errorNode.put("stacktrace", writer.toString());
		errorNode.put("message", e.getMessage());
	}

	public Response(ErrorCode code) {
		super((UUID) null);
		errorNode = createObject();
		errorNode.put("code", code.getCode());
		errorNode.put("type", code.toString());
		// The full class name stored here is what getErrorCode later loads to rebuild the enum
		// constant.
		errorNode.put("domain_full", code.getClass().getName());
		errorNode.put("domain", code.getClass().getSimpleName());
		errorNode.put("message", code.getMessage());
		output = null;
	}

	public Response(ObjectNode node) {
		super((UUID) null);
		readFields(node);
	}

	public Response(byte[] bytes) {
		super(bytes);
	}

	public Response(UUID uuid, ArrayNode output) {
		super(uuid);
		this.output = output;
	}

	public Response(ErrorCode code, String userSafeMessage) {
		this(code);
		errorNode.put("userSafeMessage", userSafeMessage);
	}

	public Response(UUID uuid) {
		super(uuid);
	}

	public ObjectNode getErrorNode() {
		return errorNode;
	}

	public boolean hasError() {

		return errorNode != null;
	}

	/**
	 * Returns a response whose output is already an empty array, so add appends to it instead of
	 * creating one.
	 */
	public static Response createArrayResponse() {
		ArrayNode node = new ObjectMapper().createArrayNode();
		return new Response((UUID) null, node);
	}

	@Override
	public ObjectNode toJson() {
		ObjectNode node = super.toJson();
		if (errorNode != null) {
			node.set("error", errorNode);
		}
		// An unset output is still written as an explicit JSON null, so the "output" key is
		// present in every serialised response.
		if (output != null) {
			node.set("output", output);
		} else {
			node.set("output", NullNode.getInstance());
		}
		if (attachedStreams != null && !attachedStreams.isEmpty()) {
			ArrayNode streamsNode = OBJECT_MAPPER.createArrayNode();
			for (StreamDescriptor descriptor : attachedStreams) {
				streamsNode.add(descriptor.toJson());
			}
			node.set("streams", streamsNode);
		}
		if (attachedNewStreams != null && !attachedNewStreams.isEmpty()) {
			ArrayNode newStreamsNode = OBJECT_MAPPER.createArrayNode();
			for (NewStreamDescriptor descriptor : attachedNewStreams) {
				newStreamsNode.add(OBJECT_MAPPER.convertValue(descriptor, ObjectNode.class));
			}
			node.set("newstreams", newStreamsNode);
		}
		// Written even when never set, in which case it is 0.
		node.put("execution_time_ms", executionTimeMs);
		if (debug) {
			node.put("debug", true);
		}
		return node;
	}

	/**
	 * Rebuilds the enum constant through the given class loader. Returns null when there is no
	 * error or no "domain_full", when the class is not an enum, or when it cannot be loaded. An
	 * unknown constant name throws IllegalArgumentException instead.
	 */
	public ErrorCode getErrorCode(ClassLoader loader) {
		if (errorNode == null || !errorNode.has("domain_full")) {
			return null;
		}
		try {
			Class errorClass = loader.loadClass(errorNode.get("domain_full").asText());
			if (!errorClass.isEnum()) {
				return null;
			}
			// "type" holds code.toString() from the ErrorCode constructor, while Enum.valueOf
			// matches on name(). The round trip therefore works only when toString returns the
			// constant name.
			return (ErrorCode) Enum.valueOf(errorClass, errorNode.get("type").asText());
		} catch (ClassNotFoundException e) {
			LOGGER.error("", e);
			return null;
		}
	}

	@Override
	public byte[] toMessageBytes() {
		ObjectNode node = toJson();
		StringWriter writer = new StringWriter();
		try {
			OBJECT_MAPPER.writeValue(writer, node);
			// The text is encoded as UTF-8. On any serialisation failure the error is logged and
			// the method returns null instead of bytes.
			return writer.toString().getBytes(Charsets.UTF_8);
		} catch (JsonGenerationException e) {
			LOGGER.error("", e);
		} catch (JsonMappingException e) {
			LOGGER.error("", e);
		} catch (IOException e) {
			LOGGER.error("", e);
		}
		return null;
	}

	public JsonNode getOutput() {
		// Reading output that is still unset creates an empty object and stores it. This commits
		// the response to object form, so a later add throws "No array".
		if (output == null) {
			output = createObject();
		} else if (output instanceof NullNode) {
			// An explicit JSON null, as set by newNullResponse, is returned to the caller as Java
			// null.
			return null;
		} else if (output instanceof BooleanNode) {
			return output;
		}
		return (output);
	}

	public static Response newNullResponse() {
		Response response = new Response();
		response.output = NullNode.getInstance();
		return response;
	}

	@Override
	public ResponseType getResponseType() {
		return ResponseType.RESPONSE;
	}

	/**
	 * The same lazy rule holds for every put overload except put(String, double): an unset output
	 * becomes an object. If output is already an array or a scalar, the cast throws
	 * ClassCastException.
	 */
	public void set(String key, JsonNode value) {
		if (output == null) {
			output = createObject();
		}
		((ObjectNode) output).set(key, value);
	}

	public void put(String key, boolean value) {
		if (output == null) {
			output = createObject();
		}
		((ObjectNode) output).put(key, value);
	}

	public void put(String key, int value) {
		if (output == null) {
			output = createObject();
		}
		((ObjectNode) output).put(key, value);
	}

	public void put(String key, String value) {
		if (output == null) {
			output = createObject();
		}
		((ObjectNode) output).put(key, value);
	}

	public static Response newObjectResponse() {
		Response response = new Response();
		response.output = OBJECT_MAPPER.createObjectNode();
		return response;
	}

	public boolean hasErrorCode() {
		return errorNode != null;
	}

	public static ObjectNode createObject() {
		return OBJECT_MAPPER.createObjectNode();
	}

	public ObjectNode addObject() {
		ObjectNode node = OBJECT_MAPPER.createObjectNode();
		add(node);
		return node;
	}

	/**
	 * The first add on an unset output makes it an array. If output is already an object, for
	 * example after put("a", 1), this throws RuntimeException("No array").
	 */
	public void add(JsonNode value) {
		if (output == null) {
			output = createArray();
		}
		if (output instanceof ArrayNode) {
			ArrayNode array = (ArrayNode) output;
			array.add(value);
		} else {
			throw new RuntimeException("No array");
		}
	}

	public static ArrayNode createArray() {
		return OBJECT_MAPPER.createArrayNode();
	}

	public ArrayNode getArrayOutput() {
		if (output == null) {
			output = createArray();
		}
		// Throws ClassCastException when output already holds an object or a scalar.
		return ((ArrayNode) output);
	}

	public void setOutput(JsonNode jsonNode) {
		output = jsonNode;
	}

	/**
	 * Requires output to already be an array. Each number is appended with its own type.
	 */
	public void setOutput(List<Number> result) {
		// Numbers keep their runtime type through convertValue, so an Integer 3 is appended as an
		// int node and a Double 3.0 as a double node.
		for (Number n : result) {
			((ArrayNode) output).add(OBJECT_MAPPER.convertValue(n, JsonNode.class));
		}
	}

	@Override
	public String toString() {
		return toJson().toString();
	}

	public ObjectNode getObjectOutput() {
		return (ObjectNode) getOutput();
	}

	public void setError(JsonNode jsonNode) {
		errorNode = (ObjectNode) jsonNode;
	}

	@Override
	public void setData(ObjectNode node) {
		if (node.has("output")) {
			output = node.get("output");
		}
		if (node.has("error")) {
			errorNode = (ObjectNode) node.get("error");
		}
		if (node.has("streams")) {
			attachedStreams = new HashSet<StreamDescriptor>();
			for (Iterator<JsonNode> i = ((ArrayNode) node.get("streams")).iterator(); i.hasNext();) {
				JsonNode streamNode = i.next();
				attachedStreams.add(StreamDescriptor.fromJson((ObjectNode) streamNode));
			}
		}
		if (node.has("execution_time_ms")) {
			executionTimeMs = node.get("execution_time_ms").asLong();
		}
		if (node.has("newstreams")) {
			attachedNewStreams = new HashSet<NewStreamDescriptor>();
			for (Iterator<JsonNode> i = ((ArrayNode) node.get("newstreams")).iterator(); i.hasNext();) {
				JsonNode streamNode = i.next();
				// New-stream descriptors are rebuilt by Jackson bean conversion, mirroring how
				// toJson wrote them.
				attachedNewStreams.add(OBJECT_MAPPER.convertValue((ObjectNode) streamNode, NewStreamDescriptor.class));
			}
		}
	}

	public Set<StreamDescriptor> getAttachedStreams() {
		return attachedStreams;
	}

	public Set<NewStreamDescriptor> getAttachedNewStreams() {
		return attachedNewStreams;
	}

	/**
	 * Returns this so that calls can be chained.
	 */
	public Response addStream(StreamDescriptor descriptor) {
		if (attachedStreams == null) {
			attachedStreams = new HashSet<>();
		}
		attachedStreams.add(descriptor);
		return this;
	}

	public static Response newResponseByOutput(ObjectNode output) {
		Response response = new Response();
		response.setOutput(output);
		return response;
	}

	@Override
	public String getSubType() {
		return null;
	}

	public static Response fromBytes(byte[] bytes) {
		try {
			// The bytes are parsed once here only to read "type"; the Response itself is then
			// built from the raw bytes.
			ObjectNode node = new ObjectMapper().readValue(bytes, ObjectNode.class);
			if (!node.has("type")) {
				return null;
			}
			String type = node.get("type").asText();
			if (type.equals("RESPONSE")) {
				return new Response(bytes);
			} else if (type.equals("ASYNC_RESPONSE")) {
				// Missing "type" and "ASYNC_RESPONSE" both yield null. Any other type throws a
				// RuntimeException, which the IOException handlers below do not catch.
				return null;
			} else {
				throw new RuntimeException();
			}

		} catch (JsonParseException e) {
			LOGGER.error("", e);
			LOGGER.error(new String(bytes, Charsets.UTF_8));
			return null;
		} catch (JsonMappingException e) {
			LOGGER.error(new String(bytes, Charsets.UTF_8));
			LOGGER.error(new String(bytes, Charsets.UTF_8), e);
			return null;
		} catch (IOException e) {
			LOGGER.error(new String(bytes, Charsets.UTF_8));
			LOGGER.error("", e);
			return null;
		}
	}

	public static Response createBooleanResponse(boolean boolValue) {
		Response response = new Response();
		response.setOutput(BooleanNode.valueOf(boolValue));
		return response;
	}

	public static Response createLongResponse(long longValue) {
		Response response = new Response();
		response.setOutput(LongNode.valueOf(longValue));
		return response;
	}

	public void sortOutputArray(Comparator<JsonNode> comparator) {
		ArrayNode output = getArrayOutput();
		List<JsonNode> list = new ArrayList<>(output.size());
		for (Iterator<JsonNode> i = output.iterator(); i.hasNext(); ) {
			JsonNode node = i.next();
			list.add(node);
		}
		list.sort(comparator);
		// The sorted elements go into a new ArrayNode. Any array obtained earlier from
		// getArrayOutput is no longer the output and keeps the old order.
		this.output = new ArrayNode(OBJECT_MAPPER.getNodeFactory(), list);
	}

	public static Response createStringResponse(String value) {
		Response response = new Response();
		response.setOutput(TextNode.valueOf(value));
		return response;
	}

	public static Response createObjectResponse(ObjectNode output) {
		Response response = new Response();
		response.setOutput(output);
		return response;
	}

	public static Response createResponse(JsonNode output) {
		Response response = new Response();
		response.setOutput(output);
		return response;
	}

	public static Response createObjectResponse() {
		Response response = new Response();
		response.output = OBJECT_MAPPER.createObjectNode();
		return response;
	}

	public void put(String key, long value) {
		if (output == null) {
			output = createObject();
		}
		((ObjectNode) output).put(key, value);
	}

	public static Response createErrorResponse(ErrorCode code) {
		return new Response(code);
	}

	public static Response createFloatResponse(float v) {
		Response response = new Response();
		// The float is widened to double, so 0.1f appears in the output as 0.10000000149011612.
		response.setOutput(DoubleNode.valueOf(v));
		return response;
	}

	@Override
	public boolean isDebug() {
		return debug;
	}
	@Override
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public static Response createErrorResponse(ErrorCode code, String userSafeMessage) {
		return new Response(code, userSafeMessage);
	}

	public static Response createArrayResponse(ArrayNode output) {
		Response response = new Response();
		response.setOutput(output);
		return response;
	}

	public void put(String key, double v) {
		// Goes through getOutput, so an unset output becomes an object first. An array output
		// fails the cast.
		getObjectOutput().put(key, v);
	}

	public static Response createStreamResponse(StreamDescriptor stream) {
		Response response = new Response();
		response.addStream(stream);
		return response;
	}

	public void setErrorPayload(JsonNode payload) {
		// Requires an error node, either from an ErrorCode constructor or from setError.
		errorNode.set("payload", payload);
	}


	/**
	 * Builds a standalone error object with only "code" and "userSafeMessage". It is not attached
	 * to any response; setError can attach it.
	 */
	public static ObjectNode createError(ErrorCode code, String i18nMessage) {
		ObjectNode errorNode = OBJECT_MAPPER.createObjectNode();
		errorNode.put("code", code.getCode());
		errorNode.put("userSafeMessage", i18nMessage);
		return errorNode;
	}

	/**
	 * Unlike add(JsonNode), this overload and add(String) do not create the array, so output must
	 * already be an array.
	 */
	public void add(double v) {
		((ArrayNode) output).add(v);
	}

	public void add(String string) {
		((ArrayNode) output).add(string);
	}

	public boolean hasStreams() {
		return attachedStreams != null && !attachedStreams.isEmpty();
	}

	public Response addNewStream(NewStreamDescriptor descriptor) {
		if (attachedNewStreams == null) {
			attachedNewStreams = new HashSet<>();
		}
		attachedNewStreams.add(descriptor);
		return this;
	}

	public void setOutput(JsonStreamer jsonStreamer) {
		outputAsStreamer = jsonStreamer;
	}

	public JsonStreamer getOutputAsStreamer() {
		return outputAsStreamer;
	}

	@Override
	public boolean canBeStreamed() {
		return outputAsStreamer != null;
	}

	@Override
	public void toJson(JsonGenerator generator) throws IOException {
		ObjectNode node = super.toJson();
		if (outputAsStreamer != null) {
			// Only an object holding the streamed "output" field is written. Error, streams and
			// the other fields of toJson are not part of this form.
			generator.writeStartObject();
			generator.writeFieldName("output");
			outputAsStreamer.stream(generator);
			generator.writeEndObject();
			node.set("output", output);
		} else {
			throw new UnsupportedOperationException();
		}
	}

	public void add(Object value) {
		// The value is first converted to a JSON tree and then follows the add(JsonNode) rules.
		add(OBJECT_MAPPER.convertValue(value, JsonNode.class));
	}

	public long getExecutionTimeMs() {
		return executionTimeMs;
	}

	public void setExecutionTimeMs(long executionTimeMs) {
		this.executionTimeMs = executionTimeMs;
	}

	public static Response createObjectResponse(Object value) {
		return createObjectResponse(OBJECT_MAPPER.convertValue(value, ObjectNode.class));
	}

	public boolean hasOutput() {
		return output !=null;
	}

	public final static Response EMPTY = null;
}
