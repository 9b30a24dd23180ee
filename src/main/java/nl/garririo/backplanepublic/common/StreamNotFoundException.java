/*
 * Checked exception that carries only a message, with no cause or code.
 */
package nl.garririo.backplanepublic.common;

public class StreamNotFoundException extends Exception {

	public StreamNotFoundException(String message) {
		super(message);
	}
}
