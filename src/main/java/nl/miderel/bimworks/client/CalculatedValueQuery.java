package nl.miderel.bimworks.client;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Comparator;

/**
 * Compares a value calculated from an object's geometry, named by its parts, e.g. {"volume"} or
 * {"boundingBox", "height"}. JSON: {"name": parts joined by ".", "operator", "value"}.
 */
public class CalculatedValueQuery extends FieldQuery implements Comparable<CalculatedValueQuery> {
	/**
	 * By name, then operator, then value, so two bounds on one value (e.g. > 1 and < 5) both stay
	 * in BimQuery's TreeSet.
	 */
	private static final Comparator<CalculatedValueQuery> ORDER = Comparator.comparing(CalculatedValueQuery::getName)
			.thenComparing(q -> String.valueOf(q.getOperator())).thenComparing(q -> String.valueOf(q.getValue()));

	public CalculatedValueQuery(String[] nameParts, Operator operator, JsonNode value) {
		super(String.join(".", nameParts), operator, value);
	}

	@Override
	public int compareTo(CalculatedValueQuery other) {
		return ORDER.compare(this, other);
	}
}
