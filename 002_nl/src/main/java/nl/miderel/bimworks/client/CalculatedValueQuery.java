package nl.miderel.bimworks.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Comparator;

import nl.garririo.backplanepublic.common.Response;

/**
 * Compares a value calculated from an object's geometry, named by its parts, e.g. {"volume"} or
 * {"boundingBox", "height"}. JSON: {"name": parts joined by ".", "operator", "value"}.
 */
public class CalculatedValueQuery implements Comparable<CalculatedValueQuery>, CompareQuery {
	/**
	 * By name, then operator, then value, so two bounds on one value (e.g. > 1 and < 5) both stay
	 * in BimQuery's TreeSet.
	 */
	private static final Comparator<CalculatedValueQuery> ORDER = Comparator.comparing(CalculatedValueQuery::getName)
			.thenComparing(q -> String.valueOf(q.operator)).thenComparing(q -> String.valueOf(q.value));

	private final String[] nameParts;
	private final Operator operator;
	private final JsonNode value;

	public CalculatedValueQuery(String[] nameParts, Operator operator, JsonNode value) {
		this.nameParts = nameParts;
		this.operator = operator;
		this.value = value;
	}

	public ObjectNode toJson() {
		ObjectNode json = Response.createObject();
		json.put("name", getName());
		json.set("operator", operator.toJson());
		if (value != null) {
			json.set("value", value);
		}
		return json;
	}

	@Override
	public String getName() {
		return String.join(".", nameParts);
	}

	@Override
	public Operator getOperator() {
		return operator;
	}

	@Override
	public JsonNode getValue() {
		return value;
	}

	@Override
	public int compareTo(CalculatedValueQuery other) {
		return ORDER.compare(this, other);
	}
}
