package nl.garririo.backplanepublic.client;

import nl.garririo.backplanepublic.common.ErrorCode;

/**
 * Error codes raised by the client itself. The message is the constant name.
 */
public enum ClientErrorCode implements ErrorCode {
	INTERRUPTED(1);

	private final int code;

	ClientErrorCode(int code) {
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
