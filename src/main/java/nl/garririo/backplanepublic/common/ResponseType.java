package nl.garririo.backplanepublic.common;

/**
 * The kinds of update sent for a task. The id is the type byte of a binary update frame.
 */
public enum ResponseType {
	LOG(0),
	METRIC_UPDATE(1),
	METRIC_DEFINITION_UPDATE(2),
	PROGRESS(3),
	RESPONSE(4),
	STATUS_CHANGE(5),
	DATA_PUSH(6),
	ASYNC_RESPONSE(7),
	TASK_INFO(8),
	BINARY_DATA_PUSH(9);

	private final byte id;

	ResponseType(int id) {
		this.id = (byte) id;
	}

	public byte getId() {
		return id;
	}

	/**
	 * An unknown id throws IllegalArgumentException.
	 */
	public static ResponseType fromId(byte id) {
		for (ResponseType type : values()) {
			if (type.id == id) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown response type id " + id);
	}
}
