/*
 * Metric update carrying one value under a key and path, stamped with a time. toJson keeps
 * strings, longs, doubles and null as native JSON, and setData maps them back by JSON kind. The
 * typed getters work only when the value comes back as the type they cast to.
 */
package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.GregorianCalendar;
import java.util.UUID;

public class MetricValueUpdate extends MetricUpdate {

	private String key;
	private Object value;
	/**
	 * Set to the current time on creation and sent as epoch milliseconds.
	 */
	private GregorianCalendar time;
	private boolean debug;
	private String path;

	public MetricValueUpdate(UUID id, String path, String key, Object value) {
		super(id);
		this.path = path;
		this.key = key;
		this.value = value;
		this.time = new GregorianCalendar();
	}

	public MetricValueUpdate(byte[] bytes) {
		super(bytes);
	}

	@Override
	public void setData(ObjectNode node) {
		key = node.get("key").asText();
		// Numbers keep the type toJson wrote them with, so getLongValue works on a Long value.
		JsonNode valueNode = node.get("value");
		// Example: Long 42 is written as 42 and reads back as Long 42, while an Integer 42 is
		// written as the text "42" and reads back as a String.
		if (valueNode.isIntegralNumber()) {
			value = valueNode.asLong();
		} else if (valueNode.isNumber()) {
			value = valueNode.asDouble();
		} else {
			value = valueNode.asText();
		}
		path = node.get("path").asText();
		time = new GregorianCalendar();
		time.setTimeInMillis(node.get("time").asLong());
	}
	
	public String getPath() {
		return path;
	}

	@Override
	public ObjectNode toJson() {
		ObjectNode result = super.toJson();
		result.put("key", key);
		result.put("path", getPath());
		if (value instanceof String) {
			result.put("value", (String) value);
		} else if (value instanceof Long) {
			result.put("value", (Long) value);
		} else if (value instanceof Double) {
			result.put("value", (Double) value);
		} else if (value == null) {
			result.putNull("value");
		} else {
			// Other types, such as Integer or Float, become their toString text.
			result.put("value", value.toString());
		}
		result.put("time", time.getTimeInMillis());

		if (debug) {
			result.put("debug", true);
		}
		return result;
	}

	@Override
	public ResponseType getResponseType() {
		return ResponseType.METRIC_UPDATE;
	}

	public String getKey() {
		return key;
	}

	public long getLongValue() {
		// Throws ClassCastException unless the value is a Long, and NullPointerException when it
		// is null.
		return (Long) value;
	}

	public Object getValue() {
		return value;
	}
	
	public String getStringValue() {
		return (String) value;
	}

	public String toString() {
		return "MetricUpdate: " + key + " = " + value;
	}

	public String getSubType() {
		return key;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

}
