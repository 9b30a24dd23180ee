package nl.garririo.backplanepublic.common;

/**
 * The input of a request is not valid.
 */
public class RequestValidationException extends Exception {

	private final ErrorCode errorCode;

	public RequestValidationException(ErrorCode errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
