package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Names a stream by its key (and file name, when known), as sent in a response's "streams":
 * {"key": ..., "filename": ...}.
 */
public abstract class StreamDescriptor {

	private final String key;
	private final String filename;

	protected StreamDescriptor(String key, String filename) {
		this.key = key;
		this.filename = filename;
	}

	public String getKey() {
		return key;
	}

	public ObjectNode toJson() {
		ObjectNode node = JsonNodeFactory.instance.objectNode();
		node.put("key", key);
		if (filename != null)
			node.put("filename", filename);
		return node;
	}

	/**
	 * A descriptor read from JSON names a stream held elsewhere, so it is a LocalStreamDescriptor.
	 */
	public static StreamDescriptor fromJson(ObjectNode node) {
		return new LocalStreamDescriptor(node.get("key").asText(), node.hasNonNull("filename") ? node.get("filename").asText() : null);
	}
}
