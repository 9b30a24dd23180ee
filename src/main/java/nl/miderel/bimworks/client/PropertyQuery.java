package nl.miderel.bimworks.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Compares a property of a property set. JSON: {"name","operator","value","propertySetName"};
 * a null set name or value is left out, and BimQuery.of reads an entry without a value as EXISTS.
 */
public class PropertyQuery extends FieldQuery {
	private final String propertySetName;

	public PropertyQuery(String propertySetName, String name, Operator operator, JsonNode value) {
		super(name, operator, value);
		this.propertySetName = propertySetName;
	}

	@Override
	public ObjectNode toJson() {
		ObjectNode json = super.toJson();
		if (propertySetName != null) {
			json.put("propertySetName", propertySetName);
		}
		return json;
	}
}
