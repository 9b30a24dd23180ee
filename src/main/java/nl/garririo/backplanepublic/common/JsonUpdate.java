/*
 * Base for updates serialized as a JSON object holding at least "id" and "type"; toJson writes
 * that object, subclasses add their fields, and toMessageBytes sends it as UTF-8 text. The
 * byte-array constructor parses such text and goes through readFields, which hands the node to the
 * subclass's setData. Two static factories pick the concrete class: one from an already parsed
 * node by its "type" field, one from a response type and raw bytes.
 */
package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Charsets;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.UUID;

public abstract class JsonUpdate implements UpdateInterface {

	/**
	 * Shared mapper, used here only to create empty object nodes in toJson.
	 */
	public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
	
	private UUID id;

	public JsonUpdate(UUID id) {
		this.id = id;
	}

	/**
	 * Uses the same JSON layout that toJson writes. Unparseable input is thrown as
	 * UncheckedIOException.
	 */
	public JsonUpdate(byte[] bytes) {
		try {
			ObjectNode objectNode = new ObjectMapper().readValue(bytes,
					ObjectNode.class);
			// Runs before subclass field initializers, so any subclass field set by setData or
			// setDebug must have no initializer or it would be overwritten.
			readFields(objectNode);
		} catch (JsonParseException e) {
			throw new UncheckedIOException(e);
		} catch (JsonMappingException e) {
			throw new UncheckedIOException(e);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public UUID getId() {
		return id;
	}

	public byte[] toMessageBytes() {
		return toJson().toString().getBytes(Charsets.UTF_8);
	}

	public abstract void setData(ObjectNode node);

	/**
	 * Reads what toJson wrote: the id and the debug flag here, the rest in setData.
	 */
	protected void readFields(ObjectNode objectNode) {
		// The id must be present and valid UUID text; "debug" is read with path, so a missing flag
		// becomes false.
		id = UUID.fromString(objectNode.get("id").asText());
		setDebug(objectNode.path("debug").asBoolean());
		setData(objectNode);
	}

	public ObjectNode toJson() {
		ObjectNode result = OBJECT_MAPPER.createObjectNode();
		result.put("id", id.toString());
		result.put("type", getResponseType().name());
		return result;
	}

	public abstract ResponseType getResponseType();

	public static UpdateInterface create(ObjectNode node) {
		UpdateInterface result = null;
		// An unknown type name makes valueOf throw IllegalArgumentException.
		ResponseType type = ResponseType.valueOf(node.get("type").asText());
		switch (type) {
		case LOG:
			result = new LogMessage(UUID.fromString(node.get("id").asText()),
					node.get("level").asText(), node.get("message").asText());
			break;
		case METRIC_UPDATE:
			// Goes back through text and the byte constructor, so readFields and setData also pick
			// up the debug flag and convert the value.
			result = new MetricValueUpdate(node.toString().getBytes(Charsets.UTF_8));
			break;
		case METRIC_DEFINITION_UPDATE:
			result = MetricDefinitionUpdate.fromJson(UUID.fromString(node
					.get("id").asText()), node);
			break;
		case PROGRESS:
			result = new Progress(UUID.fromString(node.get("id").asText()),
					node.get("label").asText(), node.get("progress").asInt());
			break;
		case RESPONSE:
			result = new Response(node);
			break;
		case STATUS_CHANGE:
			result = new StatusChange(UUID.fromString(node.get("id").asText()),
					TaskStatus.valueOf(node.get("oldStatus").asText()),
					TaskStatus.valueOf(node.get("status").asText()));
			break;
		case DATA_PUSH:
			result = new DataPush(UUID.fromString(node.get("id").asText()),
					node.get("topicId").asText(), node.get("data"));
			break;
		case ASYNC_RESPONSE:
			throw new RuntimeException("ASYNC_RESPONSE not implemented");
		case TASK_INFO:
			result = new TaskInfo(UUID.fromString(node.get("id").asText()),
					node.get("data"));
			break;
		case BINARY_DATA_PUSH:
			throw new RuntimeException("BINARY_DATA_PUSH not implemented");
		default:
			break;
		}
		// The flag only ever turns debug on; a node without it keeps the default of the new
		// object.
		if (node.has("debug") && node.get("debug").asBoolean()) {
			result.setDebug(true);
		}
		return result;
	}

	public static UpdateInterface create(ResponseType responseType, byte[] bytes) {
		switch (responseType) {
		case LOG:
			return new LogMessage(bytes);
		case METRIC_UPDATE:
			return new MetricValueUpdate(bytes);
		case METRIC_DEFINITION_UPDATE:
			return new MetricDefinitionUpdate(bytes);
		case PROGRESS:
			return new Progress(bytes);
		case RESPONSE:
			return new Response(bytes);
		case STATUS_CHANGE:
			return new StatusChange(bytes);
		case DATA_PUSH:
			return new DataPush(bytes);
		case TASK_INFO:
			return new TaskInfo(bytes);
		case ASYNC_RESPONSE:
			return null;
		case BINARY_DATA_PUSH:
			// This path expects the length-prefixed binary layout of BinaryUpdate, not JSON.
			return new BinaryDataPush(bytes);
		default:
			return null;
		}
	}

}
