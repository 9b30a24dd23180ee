package nl.garririo.backplanepublic.common;

/**
 * A request could not be routed to a node that runs it.
 */
public class RoutingException extends Exception {

	public RoutingException(String message) {
		super(message);
	}
}
