/*
 * Metric update whose whole payload is a JSON object kept under "definition", with no subtype.
 */
package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.UUID;

public class MetricDefinitionUpdate extends MetricUpdate {

	private boolean debug;
	private ObjectNode objectNode;

	public MetricDefinitionUpdate(byte[] bytes) {
		super(bytes);
	}

	public MetricDefinitionUpdate(UUID uuid, ObjectNode objectNode) {
		super(uuid);
		this.objectNode = objectNode;
	}

	@Override
	public String getSubType() {
		return null;
	}

	@Override
	public boolean isDebug() {
		return debug;
	}

	@Override
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	@Override
	public void setData(ObjectNode node) {
		// A non-object "definition" fails the cast with ClassCastException; a missing one leaves
		// the node null.
		objectNode = (ObjectNode) node.get("definition");
	}

	@Override
	public ResponseType getResponseType() {
		return ResponseType.METRIC_DEFINITION_UPDATE;
	}

	/**
	 * Reads the same "definition" field as setData from an already parsed node, but leaves debug
	 * to the caller, as JsonUpdate.create sets it afterwards.
	 */
	public static UpdateInterface fromJson(UUID uuid, ObjectNode node) {
		return new MetricDefinitionUpdate(uuid, (ObjectNode) node.get("definition"));
	}

	@Override
	public ObjectNode toJson() {
		ObjectNode node = super.toJson();
		node.set("definition", objectNode);
		if (debug) {
			node.put("debug", true);
		}
		return node;
	}

}
