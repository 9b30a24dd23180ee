package nl.garririo.backplanepublic.common;

/**
 * Error codes of the common request and response handling. The message is the constant name.
 */
public enum CommonErrorCode implements ErrorCode {
	INTERRUPTED(1),
	NO_OUTPUT_IN_RESPONSE(2),
	WRONG_ENUM(3),
	INVALID_FIELD_VALUE(4),
	MISSING_FIELD(5);

	private final int code;

	CommonErrorCode(int code) {
		this.code = code;
	}

	@Override
	public int getCode() {
		return code;
	}

	@Override
	public String getMessage() {
		return name();
	}
}
