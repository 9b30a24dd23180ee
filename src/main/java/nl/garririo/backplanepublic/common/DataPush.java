/*
 * JSON update that carries arbitrary JSON data for a topic id, which also serves as its subtype.
 */
package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.UUID;

public class DataPush extends JsonUpdate {

	private JsonNode data;
	private String topicId;
	/**
	 * Set through setDebug while the JsonUpdate byte constructor reads fields; with no initializer
	 * that value stays.
	 */
	private boolean debug;

	public DataPush(UUID id, String topicId, JsonNode data) {
		super(id);
		this.topicId = topicId;
		this.data = data;
	}

	public DataPush(byte[] bytes) {
		super(bytes);
	}
	
	@Override
	public void setData(ObjectNode node) {
		// A missing "data" field leaves data null, while "topicId" must be present or asText is
		// called on null.
		data = node.get("data");
		topicId = node.get("topicId").asText();
	}

	@Override
	public ResponseType getResponseType() {
		return ResponseType.DATA_PUSH;
	}

	@Override
	public ObjectNode toJson() {
		ObjectNode node = super.toJson();
		node.put("topicId", topicId);
		node.set("data", data);
		// Written only when true; readFields reads a missing flag as false.
		if (debug) {
			node.put("debug", true);
		}
		return node;
	}

	@Override
	public String toString() {
		return "DataPush";
	}

	public String getTopicId() {
		return topicId;
	}

	@Override
	public String getSubType() {
		return topicId;
	}

	public JsonNode getData() {
		return data;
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
