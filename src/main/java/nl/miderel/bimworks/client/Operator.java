/*
 * Comparison operators for queries. Each constant is bound to a symbol that toJson writes and that
 * getSymbol exposes to Jackson through JsonValue. bySymbol looks the symbol up in a map filled
 * once from all constants. evaluate compares two doubles for the five ordering operators and
 * returns false for the rest, and of maps a pair back to EQUALS, GREATER_THAN or LESS_THAN.
 */
package nl.miderel.bimworks.client;

import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.HashMap;
import java.util.Map;

public enum Operator {
	EQUALS("="),
	LESS_THAN("<"),
	GREATER_THAN(">"),
	LESS_THAN_OR_EQUALS("<="),
	GREATER_THAN_OR_EQUALS(">="),
	EXISTS(""),
	STARTS_WITH("startsWith"),
	BETWEEN_INCLUSIVE("between_inclusive"), 
	LIKE("like");

	private String symbol;
	private final static Map<String, Operator> SYMBOL_MAP = new HashMap<>();
	static {
		for(Operator operator : Operator.values()) {
			SYMBOL_MAP.put(operator.symbol, operator);
		}
	}
	static Operator bySymbol(String symbol) {
		// HashMap.get returns null for a symbol no constant has.
		return SYMBOL_MAP.get(symbol);
	}

	Operator(String symbol) {
		this.symbol = symbol;
	}

	JsonNode toJson() {
		return TextNode.valueOf(symbol);
	}
	
	public boolean evaluate(double d1, double d2) {
		switch(this) {
		case EQUALS:
			return d1 == d2;
		case GREATER_THAN:
			return d1 > d2;
		case GREATER_THAN_OR_EQUALS:
			return d1 >= d2;
		case LESS_THAN:
			return d1 < d2;
		case LESS_THAN_OR_EQUALS:
			return d1 <= d2;
		default:
			return false;
		}
	}
	
	public static Operator of(double x, double y) {
		if (x == y) {
			return EQUALS;
		}
		if (x > y) {
			return GREATER_THAN;
		}
		if (x < y) {
			return LESS_THAN;
		}
		// Reached only when x or y is NaN, since every comparison with NaN is false: of(NaN, 1)
		// returns null.
		return null;
	}

	@JsonValue
	public String getSymbol() {
		return symbol;
	}
}
