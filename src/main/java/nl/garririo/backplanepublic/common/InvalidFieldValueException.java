package nl.garririo.backplanepublic.common;

/**
 * An input field holds a value its validation rejects.
 */
public class InvalidFieldValueException extends RequestValidationException {

	public InvalidFieldValueException(String fieldName, String message) {
		super(CommonErrorCode.INVALID_FIELD_VALUE, "Invalid value for " + fieldName + ": " + message);
	}
}
