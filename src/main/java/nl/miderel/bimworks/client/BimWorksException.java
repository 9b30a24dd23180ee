/*
 * Checked exception that carries an optional ErrorCode, either passed directly or copied from a
 * wrapped NodeClientException or ExecuteException, which is kept as the cause.
 */
package nl.miderel.bimworks.client;

import nl.garririo.backplanepublic.common.ErrorCode;
import nl.garririo.backplanepublic.common.ExecuteException;
import nl.garririo.backplanepublic.common.NodeClientException;

public class BimWorksException extends Exception {

	private ErrorCode errorCode;

	/**
	 * Leaves errorCode null, so getErrorCode callers must handle null.
	 */
	public BimWorksException(String message) {
		super(message);

	}

	public BimWorksException(ErrorCode errorCode) {
		super(errorCode.getMessage());
		this.errorCode = errorCode;
	}

	public BimWorksException(NodeClientException e) {
		super(e);
		errorCode = e.getErrorCode();
	}

	public BimWorksException(ExecuteException e) {
		super(e);
		errorCode = e.getErrorCode();
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

}
