/*
 * TaskInfo is an update that carries one JSON value for a task under the "data" key, with the type
 * TASK_INFO and no subtype. toJson writes the value and setData reads it back, and the debug flag
 * is only written.
 */
package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.UUID;

/**
 * Carries arbitrary JSON data for a task. setData reads the data from the message's "data" field.
 */
public class TaskInfo extends JsonUpdate {
	private JsonNode data;
	private boolean debug;

	public TaskInfo(byte[] bytes) {
		super(bytes);
	}

	public TaskInfo(UUID taskId, JsonNode data) {
		super(taskId);
		this.data = data;
	}

	@Override
	public String getSubType() {
		return null;
	}

	@Override
	public ObjectNode toJson() {
		ObjectNode node = super.toJson();
		node.set("data", data);
		if (debug) {
			node.put("debug", true);
		}
		return node;
	}

	public JsonNode getData() {
		return data;
	}

	@Override
	public void setData(ObjectNode object) {
		// If the key is absent, data becomes null, and toString then fails.
		this.data = object.get("data");
	}

	@Override
	public ResponseType getResponseType() {
		return ResponseType.TASK_INFO;
	}

	@Override
	public String toString() {
		return data.toString();
	}

	@Override
	public boolean isDebug() {
		return debug;
	}

	@Override
	public void setDebug(boolean debug) {
		this.debug = debug;
	}
}
