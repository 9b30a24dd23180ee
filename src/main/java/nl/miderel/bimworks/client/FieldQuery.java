package nl.miderel.bimworks.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import nl.garririo.backplanepublic.common.Response;

/**
 * Compares a field of an object, e.g. "name" = "Wall 1". JSON: {"name","operator","value"}, the
 * value left out when null, as BimQuery.of reads it back.
 */
public class FieldQuery implements CompareQuery {
	private final String name;
	private final Operator operator;
	private final JsonNode value;

	public FieldQuery(String name, Operator operator, JsonNode value) {
		this.name = name;
		this.operator = operator;
		this.value = value;
	}

	public ObjectNode toJson() {
		ObjectNode json = Response.createObject();
		json.put("name", name);
		json.set("operator", operator.toJson());
		if (value != null) {
			json.set("value", value);
		}
		return json;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Operator getOperator() {
		return operator;
	}

	@Override
	public JsonNode getValue() {
		return value;
	}
}
