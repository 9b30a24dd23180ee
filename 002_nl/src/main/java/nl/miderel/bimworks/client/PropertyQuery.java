package nl.miderel.bimworks.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import nl.garririo.backplanepublic.common.Response;

/**
 * Compares a property of a property set. JSON: {"propertySetName","name","operator","value"};
 * a null set name or value is left out, and BimQuery.of reads an entry without a value as EXISTS.
 */
public class PropertyQuery implements CompareQuery {
	private final String propertySetName;
	private final String name;
	private final Operator operator;
	private final JsonNode value;

	public PropertyQuery(String propertySetName, String name, Operator operator, JsonNode value) {
		this.propertySetName = propertySetName;
		this.name = name;
		this.operator = operator;
		this.value = value;
	}

	public ObjectNode toJson() {
		ObjectNode json = Response.createObject();
		if (propertySetName != null) {
			json.put("propertySetName", propertySetName);
		}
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
