package nl.garririo.backplanepublic.common;

/**
 * A NodeClient call failed. The error code is null unless built from an ExecuteException.
 */
public class NodeClientException extends Exception {

	private ErrorCode errorCode;

	public NodeClientException(String message) {
		super(message);
	}

	public NodeClientException(ExecuteException e) {
		super(e);
		errorCode = e.getErrorCode();
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
