package nl.miderel.bimworks.client;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import nl.garririo.backplanepublic.common.Response;

/**
 * Query based on a given building storey level
 *
 */
public class BuildingStoreyLevelQuery implements Comparable<BuildingStoreyLevelQuery>, CompareQuery {

	/**
	 * operator must be non-null before toJson is called. value may be null, and it is then left
	 * out of the JSON.
	 */
	private Operator operator;
	private JsonNode value;

	/**
	 * Create a new BuildingStoreyLevelQuery
	 */
	public BuildingStoreyLevelQuery() {
	}

	/**
	 * Create a new BuildingStoreyLevelQuery
	 * 
	 * @param operator operator
	 * @param value value
	 */
	public BuildingStoreyLevelQuery(Operator operator, JsonNode value) {
		this.operator = operator;
		this.value = value;
	}

	/**
	 * @return an ObjectNode presentation of the object
	 */
	public ObjectNode toJson() {
		ObjectNode json = Response.createObject();
		json.set("operator", operator.toJson());
		if (value != null) {
			json.set("value", value);
		}
		return json;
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
	public int compareTo(BuildingStoreyLevelQuery other) {
		// getName is a constant, so any two instances compare as 0.
		return this.getName().compareTo(other.getName());
	}

	/**
	 * @param node the JsonNode parameter
	 * @return BuildingStoreyLevelQuery
	 */
	public static BuildingStoreyLevelQuery of(JsonNode node) {
		// A missing or null "operator" defaults to EXISTS, and an unknown symbol gives a null
		// operator. For example, {"operator":">=","value":3} yields GREATER_THAN_OR_EQUALS with
		// value 3.
		return new BuildingStoreyLevelQuery(
				node.hasNonNull("operator") ? Operator.bySymbol(node.get("operator").asText()) : Operator.EXISTS,
						node.get("value"));
	}

	/**
	 * Keeps the fixed name out of Jackson serialization.
	 */
	@JsonIgnore
	@Override
	public String getName() {
		return "buildingStorey.level";
	}
}
