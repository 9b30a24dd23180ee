/*
 * Holds one progress report, a percentage plus a label, as a JSON update of type PROGRESS. It is
 * built either from values or from JSON through setData or of. toJson extends the parent's JSON
 * with those fields, and adds debug only when it is set.
 */
package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.UUID;

public class Progress extends JsonUpdate {
	private int progress;
	private String label;
	private boolean debug;
	public Progress(byte[] bytes) {
		super(bytes);
	}
	@Override
	public void setData(ObjectNode json) {
		// Both keys must be present, since get returns null for a missing key and the asText or
		// asInt call would then fail.
		label = json.get("label").asText();
		this.progress = json.get("progress").asInt();
	}
	public Progress(UUID id, String label, int progress) {
		super(id);
		this.label = label;
		this.progress = progress;
	}
	@Override
	public ObjectNode toJson() {
		ObjectNode ret = super.toJson();
		ret.put("progress", this.progress);
		ret.put("label", label);
		// The debug key is written only when true, and setData never reads it back.
		if (this.debug) {
			ret.put("debug", true);
		} 
		return ret;
	}
	@Override
	public ResponseType getResponseType() {
		return ResponseType.PROGRESS;
	}
	@Override
	public String toString() {
		return "Progress: " + label + " " + this.progress + "%";
	}
	
	public int getProgress() {
		return progress;
	}

	public String getLabel() {
		return label;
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
	public static Progress of(ObjectNode json) {
		if (json == null)
			return null;
		// The id is always null here, so only label and progress carry over from the JSON.
		return new Progress(null, json.get("label").asText(), json.get("progress").asInt());
	}
}
