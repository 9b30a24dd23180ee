package nl.garririo.backplanepublic.common;

/**
 * A mandatory input field is absent or JSON null.
 */
public class MissingFieldException extends RequestValidationException {

	public MissingFieldException(String fieldName) {
		super(CommonErrorCode.MISSING_FIELD, "Missing field " + fieldName);
	}
}
