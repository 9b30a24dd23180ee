package nl.garririo.backplanepublic.common;

/**
 * A stream could not be sent to the node.
 */
public class StreamSendException extends Exception {

	private static final long serialVersionUID = 1L;

	public StreamSendException(String message) {
		super(message);
	}

	public StreamSendException(String message, Throwable cause) {
		super(message, cause);
	}
}
