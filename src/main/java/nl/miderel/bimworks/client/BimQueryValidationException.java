package nl.miderel.bimworks.client;

/**
 * Thrown by BimQuery.of when the JSON lacks a required field.
 */
public class BimQueryValidationException extends Exception {

	public BimQueryValidationException(String message) {
		super(message);
	}
}
