/*
 * Holds query criteria (type names, storey levels, qids, named fields, properties grouped by
 * property set, and calculated values) and converts them to and from a JSON object. Criteria come
 * in through the add methods or are parsed by of, which sends each JSON array back through those
 * same add methods. Each collection stays null until its first add, so toJson writes only the
 * sections that were used. A fresh query serialises to just {"version":1}.
 */
package nl.miderel.bimworks.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class BimQuery {
	/**
	 * A query without criteria, shared by every caller holding it, so its add methods change it for
	 * all of them; of(null) returns a new one instead.
	 */
	public static final BimQuery ALL = new BimQuery();
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
	
	private static final int VERSION = 1;
	/**
	 * Only of overwrites this. It rejects any value other than VERSION, so every instance carries
	 * 1.
	 */
	private int version = VERSION;
	
	
	/**
	 * A TreeSet, so toJson lists types sorted and without duplicates.
	 */
	private Set<String> types;
	private Set<Integer> buildingStoreyLevels;
	private Set<Qid> qids;
	private Map<String, FieldQuery> fields;
	/**
	 * Keyed by property set name, then property name. Adding the same pair again replaces the
	 * earlier criterion. Which map class is used depends on which addProperty overload creates it
	 * first.
	 */
	private Map<String, Map<String, PropertyQuery>> propertySets;
	private Set<CalculatedValueQuery> calculatedValues;
	
	/**
	 * Called with no arguments, this still creates an empty set, so toJson then writes "types":
	 * [].
	 */
	public BimQuery addType(String... typeNames) {
		if (types==null) {
			types = new TreeSet<String>();
		}
		for (String typeName : typeNames)
			types.add(typeName);
		return this;
	}

	/**
	 * A HashSet, so the order of levels in the JSON output is not defined.
	 */
	public BimQuery addBuildingStoreyLevel(int level) {
		if (buildingStoreyLevels==null) {
			buildingStoreyLevels = new HashSet<Integer>();
		}
		buildingStoreyLevels.add(level);
		return this;
	}
	
	public ObjectNode toJson() {
		ObjectNode root = OBJECT_MAPPER.createObjectNode();
		root.put("version", this.version);
		if (types!=null) {
			ArrayNode typeArray = OBJECT_MAPPER.createArrayNode();
			for (String type : types) {
				typeArray.add(type);
			}
			root.set("types", typeArray);
		}
		if (buildingStoreyLevels!=null) {
			ArrayNode array = OBJECT_MAPPER.createArrayNode();
			for (Integer lvl : buildingStoreyLevels) {
				array.add(lvl.intValue());
			}
			root.set("buildingStoreyLevels", array);
		}
		if (qids!=null) {
			ArrayNode arrayNode = OBJECT_MAPPER.createArrayNode();
			for (Qid qid : qids) {
				arrayNode.add(qid.toString());
			}
			root.set("qids", arrayNode);	
		}
		if (fields!=null) {
			ArrayNode arrayNode = OBJECT_MAPPER.createArrayNode();
			for (String fieldName : fields.keySet()) {
				FieldQuery fq = fields.get(fieldName);
				arrayNode.add(fq.toJson());
			}
			root.set("fields", arrayNode);
		}
		// The nesting is flattened into one "properties" array, the same key of reads back.
		if (propertySets!=null) {
			ArrayNode arrayNode = OBJECT_MAPPER.createArrayNode();
			for (String psetName : propertySets.keySet()) {
				Map<String, PropertyQuery> pset = propertySets.get(psetName);
				for (String propName : pset.keySet()) {
					PropertyQuery pquery = pset.get(propName);
					arrayNode.add(pquery.toJson());
				}
			}
			root.set("properties", arrayNode);
		}
		if (calculatedValues!=null) {
			ArrayNode arrayNode = OBJECT_MAPPER.createArrayNode();
			for (CalculatedValueQuery cquery : calculatedValues) {
				arrayNode.add(cquery.toJson());
			}
			root.set("calculatedValues", arrayNode);
		}
		return root;
	}

	/**
	 * If this overload runs first, the outer and inner maps are HashMaps. A HashMap accepts a null
	 * set name without any comparator.
	 */
	public BimQuery addProperty(String propertySetName, String propertyName, Operator operator, JsonNode value) {
		if (propertySets==null) {
			propertySets = new HashMap<String, Map<String, PropertyQuery>>();
		}
		Map<String, PropertyQuery> pset = propertySets.get(propertySetName);
		if (pset==null) {
			pset = new HashMap<String, PropertyQuery>();
			propertySets.put(propertySetName, pset);
		}
		pset.put(propertyName, new PropertyQuery(propertySetName, propertyName, operator, value));
		return this;
	}

	/**
	 * A null root yields a new query without criteria. Otherwise "version" must be present and
	 * equal VERSION; asInt turns a non-numeric value into 0, which is then rejected as unsupported.
	 */
	public static BimQuery of(JsonNode root) throws UnsupportedBimQueryVersion, BimQueryValidationException {
		if (root==null) {
			// return default query which should return all entities
			return new BimQuery();
		} else {
			BimQuery q = new BimQuery();
			// Validations
			if (!root.has("version")) {
				throw new BimQueryValidationException("version field is required");
			}
			q.version = root.get("version").asInt();
			if (q.version!=VERSION) {
				throw new UnsupportedBimQueryVersion(q.version, VERSION);
			}
			
			// End validations
			
			if (root.has("types")) {
				// Each array section is cast without a check. A value that is not a JSON array
				// there throws ClassCastException rather than a validation exception.
				ArrayNode array = (ArrayNode) root.get("types");
				Iterator<JsonNode> it = array.iterator();
				while (it.hasNext()) {
					JsonNode node = it.next();
					q.addType(node.asText());
				}
			}
			
			if (root.has("buildingStoreyLevels")) {
				ArrayNode array = (ArrayNode) root.get("buildingStoreyLevels");
				Iterator<JsonNode> it = array.iterator();
				while (it.hasNext()) {
					JsonNode node = it.next();
					q.addBuildingStoreyLevel(node.asInt());
				}
			}
			if (root.has("qids")) {
				ArrayNode array = (ArrayNode) root.get("qids");
				Iterator<JsonNode> it = array.iterator();
				while (it.hasNext()) {
					JsonNode node = it.next();
					q.addQid(Qid.of(node.asText()));
				}
			}
			if (root.has("fields")) {
				ArrayNode array = (ArrayNode) root.get("fields");
				Iterator<JsonNode> it = array.iterator();
				while (it.hasNext()) {
					JsonNode node = it.next();
					// A field entry without "name" or "operator" makes get return null, and the
					// following asText call throws NullPointerException. A missing "value" is
					// passed on as null.
					String fieldName = node.get("name").asText();
					Operator op = Operator.bySymbol(node.get("operator").asText());
					JsonNode value = node.get("value");
					
					q.addField(fieldName, op, value);
				}
			}
			if (root.has("properties")) {
				ArrayNode array = (ArrayNode) root.get("properties");
				Iterator<JsonNode> it = array.iterator();
				while (it.hasNext()) {
					JsonNode node = it.next();
					// Property set name is not required
					String pset = node.has("propertySetName") ? node.get("propertySetName").asText() : null; 
					// without a value, only the existence of the property is queried
					if (node.has("value")) {
						// A valued property needs "operator". One without "value" becomes an
						// EXISTS criterion with a null value.
						q.addProperty(pset, node.get("name").asText(), Operator.bySymbol(node.get("operator").asText()), node.get("value"));
					} else {
						q.addProperty(pset, node.get("name").asText());
					}
				}
			}
			if (root.has("calculatedValues")) {
				ArrayNode array = (ArrayNode) root.get("calculatedValues");
				Iterator<JsonNode> it = array.iterator();
				while (it.hasNext()) {
					JsonNode node = it.next();
					// Entries without "name" are skipped silently.
					if (node.has("name")) {
						// The dotted name becomes a path. For example, "a.b.c" gives
						// ["a","b","c"], while "a.b." gives ["a","b"], because split drops
						// trailing empty parts.
						String[] nameParts = node.get("name").asText().split("\\.");
						q.addCalculatedValue(new CalculatedValueQuery(nameParts, Operator.bySymbol(node.get("operator").asText()), node.get("value")));
					}
				}
			}
			return q;
		}
	}
	
	@Override
	public String toString() {
		return toJson().toString();
	}

	/**
	 * Private, so qids can only come from of. A TreeSet orders and deduplicates them by Qid's
	 * natural ordering.
	 */
	private void addQid(Qid qid) {
		if (qids==null) {
			qids = new TreeSet<Qid>();
		}
		qids.add(qid);
	}

	/**
	 * A TreeMap keyed by field name, so a second criterion for the same field replaces the first,
	 * and toJson lists fields alphabetically.
	 */
	public void addField(String fieldName, Operator operator, JsonNode value) {
		if (fields==null) {
			fields = new TreeMap<String, FieldQuery>();
		}
		fields.put(fieldName, new FieldQuery(fieldName, operator, value));
	}

	public void addField(String fieldName, Operator operator, double value) {
		if (fields==null) {
			fields = new TreeMap<String, FieldQuery>();
		}
		// Wraps the number in a DoubleNode, so it serialises as a JSON number just as a parsed
		// value would.
		fields.put(fieldName, new FieldQuery(fieldName, operator, DoubleNode.valueOf(value)));
	}

	public BimQuery addProperty(String propertySetName, String propertyName) {
		if (propertySets==null) {
			// property set name may be null
			propertySets = new TreeMap<String, Map<String, PropertyQuery>>(Comparator.nullsFirst(Comparator.<String>naturalOrder()));
		}
		Map<String, PropertyQuery> pset = propertySets.get(propertySetName);
		if (pset==null) {
			pset = new TreeMap<String, PropertyQuery>();
			propertySets.put(propertySetName, pset);
		}
		pset.put(propertyName, new PropertyQuery(propertySetName, propertyName, Operator.EXISTS, null));
		return this;
	}

	/**
	 * A TreeSet with no comparator, so entries must be mutually comparable. Entries that compare
	 * equal are kept only once.
	 */
	public BimQuery addCalculatedValue(CalculatedValueQuery calculatedValueQuery) {
		if (calculatedValues==null) {
			calculatedValues = new TreeSet<CalculatedValueQuery>();
		}
		calculatedValues.add(calculatedValueQuery);
		return this;
	}
}
