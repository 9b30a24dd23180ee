package nl.garririo.backplanepublic.common.library;

/**
 * A registration could not be routed.
 */
public class ResponseRouterException extends Exception {

	public ResponseRouterException(String message) {
		super(message);
	}
}
