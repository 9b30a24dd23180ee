package nl.miderel.bimworks.client;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A query criterion comparing the named value of an object with a value through an operator.
 */
public interface CompareQuery {

	String getName();

	Operator getOperator();

	JsonNode getValue();
}
