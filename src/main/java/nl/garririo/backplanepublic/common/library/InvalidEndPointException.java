package nl.garririo.backplanepublic.common.library;

/**
 * The text is not an endpoint id.
 */
public class InvalidEndPointException extends Exception {

	public InvalidEndPointException(String message, Throwable cause) {
		super(message, cause);
	}
}
