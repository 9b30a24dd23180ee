package nl.garririo.backplanepublic.common;

/**
 * An error kind with a numeric code. Enums implement it, so name() is the constant name.
 */
public interface ErrorCode {

	int getCode();

	String getMessage();

	String name();
}
