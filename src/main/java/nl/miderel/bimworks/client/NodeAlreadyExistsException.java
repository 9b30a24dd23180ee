package nl.miderel.bimworks.client;

/**
 * Thrown when an upload targets a node that already exists (code 29 of DefaultErrorCode); the
 * message is the server's user-safe message.
 */
public class NodeAlreadyExistsException extends Exception {

	public NodeAlreadyExistsException(String message) {
		super(message);
	}
}
