package nl.garririo.backplanepublic.common;

/**
 * A transport could not carry a request.
 */
public class TransportException extends Exception {

	private static final long serialVersionUID = 1L;

	public TransportException(String message) {
		super(message);
	}
}
