/*
 * Builds BimQuery objects with every kind of filter, writes them to JSON with toJson, reads them
 * back with BimQuery.of and compares the two JSON trees. It also checks how reading a query
 * validates the version field and fills in defaults, how the two Qid classes parse, print and sort
 * version-oid text, and how a single storey-level filter is read from JSON. The tests share only
 * the ObjectMapper and the two version ids.
 */
package nl.miderel.bimworks.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class QueriesTest {

	private static final ObjectMapper MAPPER = new ObjectMapper();
	/**
	 * Two version ids that sort with V1 before V2, used to build qid texts of the form
	 * version-oid.
	 */
	private static final String V1 = "00000000-0000-0000-0000-000000000001";
	private static final String V2 = "00000000-0000-0000-0000-000000000002";

	@Test
	void aQueryComesBackUnchangedFromItsJson() throws Exception {
		BimQuery query = new BimQuery().addType("IfcWall", "IfcSlab").addBuildingStoreyLevel(2).addBuildingStoreyLevel(-1)
				.addProperty("Pset_WallCommon", "IsExternal", Operator.EQUALS, BooleanNode.TRUE)
				.addProperty(null, "FireRating", Operator.STARTS_WITH, TextNode.valueOf("EI"))
				.addCalculatedValue(new CalculatedValueQuery(new String[] { "boundingBox", "height" }, Operator.GREATER_THAN, DoubleNode.valueOf(1)))
				.addCalculatedValue(new CalculatedValueQuery(new String[] { "boundingBox", "height" }, Operator.LESS_THAN, DoubleNode.valueOf(5)));
		query.addField("name", Operator.EQUALS, TextNode.valueOf("Wall 1"));
		query.addField("volume", Operator.LESS_THAN_OR_EQUALS, 2.5);
		ObjectNode json = query.toJson();
		// The qids are put straight into the JSON rather than through the builder, so the round
		// trip also covers reading them.
		json.putArray("qids").add(V1 + "-3").add(V1 + "-7").add(V2 + "-1");

		BimQuery back = BimQuery.of(MAPPER.readTree(json.toString()));

		// Both sides are reparsed into trees, so field order and spacing do not matter; this
		// passes only if every filter, the hand-added qids included, survives of followed by
		// toJson.
		assertEquals(MAPPER.readTree(json.toString()), MAPPER.readTree(back.toJson().toString()));
		// The types were added as IfcWall and then IfcSlab, but toJson writes them sorted.
		assertEquals("[\"IfcSlab\",\"IfcWall\"]", json.get("types").toString());
		// The path array is joined with dots to form the name, and DoubleNode 1 is printed as 1.0.
		assertEquals("{\"name\":\"boundingBox.height\",\"operator\":\">\",\"value\":1.0}", json.get("calculatedValues").get(0).toString());
	}

	@Test
	void readingAQueryChecksItsVersionAndFillsGaps() throws Exception {
		// JSON with no version field fails validation, while version 2 gives the separate
		// unsupported-version exception.
		assertThrows(BimQueryValidationException.class, () -> BimQuery.of(MAPPER.readTree("{\"types\":[\"IfcWall\"]}")));
		assertThrows(UnsupportedBimQueryVersion.class, () -> BimQuery.of(MAPPER.readTree("{\"version\":2}")));
		// of(null) gives an empty query that can still be built on; a fresh one serialises to
		// nothing but the version.
		BimQuery.of(null).addType("IfcWall");
		assertEquals("{\"version\":1}", BimQuery.of(null).toJson().toString());

		BimQuery exists = BimQuery.of(MAPPER.readTree("{\"version\":1,\"properties\":[{\"name\":\"FireRating\"}]}"));
		// A property given only a name reads back with its operator written as an empty string and
		// no value field.
		assertEquals("{\"name\":\"FireRating\",\"operator\":\"\"}", exists.toJson().get("properties").get(0).toString());
		assertEquals(Operator.LESS_THAN_OR_EQUALS, Operator.bySymbol("<="));
		// bySymbol returns null for a symbol that matches no Operator, rather than throwing.
		assertNull(Operator.bySymbol("!="));
	}

	@Test
	void bothQidKindsParseTheirTextAndOrderByVersionThenOid() {
		List<Qid> clientQids = new ArrayList<>(List.of(Qid.of(V2 + "-1"), Qid.of(V1 + "-7"), Qid.of(V1 + "-3")));
		// Sorting orders by version id first and then by oid, so the reversed input comes out as
		// V1-3, V1-7, V2-1.
		Collections.sort(clientQids);
		assertEquals(List.of(V1 + "-3", V1 + "-7", V2 + "-1"), clientQids.stream().map(Qid::toString).toList());
		assertEquals(UUID.fromString(V1), clientQids.get(0).getVersionId());
		assertEquals(3, clientQids.get(0).getOid());
		// A Qid built from a UUID and an oid equals the one parsed from the same text.
		assertEquals(Qid.of(UUID.fromString(V1), 3), clientQids.get(0));

		// The simplebim Qid is built both by constructor and by of, and must print and sort the
		// same way as the client Qid.
		List<nl.miderel.simplebim.Qid> qids = new ArrayList<>(List.of(new nl.miderel.simplebim.Qid(V2 + "-1"), nl.miderel.simplebim.Qid.of(V1 + "-7"),
				new nl.miderel.simplebim.Qid(V1 + "-3")));
		Collections.sort(qids);
		assertEquals(List.of(V1 + "-3", V1 + "-7", V2 + "-1"), qids.stream().map(Object::toString).toList());
		assertEquals(UUID.fromString(V1), qids.get(0).getVersionUuid());
		assertEquals(3, qids.get(0).getOid());
	}

	@Test
	void aStoreyLevelQueryIsReadFromJson() throws Exception {
		JsonNode json = MAPPER.readTree("{\"operator\":\">=\",\"value\":3}");
		BuildingStoreyLevelQuery query = BuildingStoreyLevelQuery.of(json);
		assertEquals(Operator.GREATER_THAN_OR_EQUALS, query.getOperator());
		// toJson writes back exactly the object that was read.
		assertEquals(json, query.toJson());

		// An empty object gives the EXISTS operator and a null value.
		BuildingStoreyLevelQuery exists = BuildingStoreyLevelQuery.of(MAPPER.readTree("{}"));
		assertEquals(Operator.EXISTS, exists.getOperator());
		assertNull(exists.getValue());
		// An unknown operator symbol gives a null operator instead of an error.
		assertNull(BuildingStoreyLevelQuery.of(MAPPER.readTree("{\"operator\":\"!=\"}")).getOperator());
	}
}
