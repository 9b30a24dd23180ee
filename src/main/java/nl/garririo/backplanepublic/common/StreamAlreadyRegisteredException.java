/*
 * Checked exception that carries only a message; NodeTransport.sendStream declares it.
 */
package nl.garririo.backplanepublic.common;

public class StreamAlreadyRegisteredException extends Exception {

	public StreamAlreadyRegisteredException(String message) {
		super(message);
	}
}
