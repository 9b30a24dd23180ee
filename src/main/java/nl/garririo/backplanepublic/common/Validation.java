package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;

/**
 * Checks one input field of a request. Request.validateInput first requires the field's node
 * type to be getNodeType(), then returns what validate returns.
 */
public interface Validation {

	JsonNodeType getNodeType();

	Object validate(String fieldName, JsonNode node) throws RequestValidationException;
}
