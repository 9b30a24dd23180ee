package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.UUID;

/**
 * A log message that can be sent to a client.
 */
public class LogMessage extends JsonUpdate {

	/** The log level of this message. */
	private String level;

	/** The message text. */
	private String message;

	/**
	 * Written to JSON only when it is true.
	 */
	private boolean debug;

	/**
	 * Create a new {@link LogMessage}.
	 * 
	 * @param id
	 *            the task id
	 * @param level
	 *            the log level
	 * @param message
	 *            the message
	 */
	public LogMessage(UUID id, String level, String message) {
		super(id);
		this.level = level;
		this.message = message;
	}

	public LogMessage(byte[] bytes) {
		super(bytes);
	}

	@Override
	public void setData(ObjectNode node) {
		// Both "level" and "message" must be present; a missing one throws NullPointerException.
		level = node.get("level").asText();
		message = node.get("message").asText();
	}

	/**
	 * Get an ObjectNode representing this LogMessage.
	 * 
	 * @return the response object node
	 */
	@Override
	public ObjectNode toJson() {
		ObjectNode result = super.toJson();
		result.put("level", level);
		result.put("message", message);
		if (debug) {
			result.put("debug", true);
		}
		return result;
	}

	@Override
	public ResponseType getResponseType() {
		return ResponseType.LOG;
	}

	public String toString() {
		return "Log: " + level + " " + message + "(" + getId() + ")";
	}

	public String getLevel() {
		return level;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * The level serves as the subtype, matching the level-name filter of
	 * ClientTask.addLogListener.
	 */
	@Override
	public String getSubType() {
		return level;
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
