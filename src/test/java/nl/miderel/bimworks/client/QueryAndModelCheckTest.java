/*
 * Drives BimWorksClient end to end against a server that start launches once for the whole class.
 * start logs in, creates a folder and uploads two small IFC4 models written on the fly; the tests
 * then read node and version ids from the shared upload responses, so they all depend on start
 * having run. The query tests compare direct, delegated and token-based queries with each other
 * and with a hand-built TableExport request. The check test runs the "Basic model checks" set on
 * each model, downloads the BCF archive for one run and fetches a model report. stop closes the
 * client before the server.
 */
package nl.miderel.bimworks.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import nl.garririo.backplanepublic.common.Request;
import nl.garririo.backplanepublic.common.Response;
import nl.miderel.bimworks.standin.StandInServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QueryAndModelCheckTest {

	/**
	 * Columns requested for every row; as the expected rows show, each row also carries a qid
	 * field ahead of them.
	 */
	private static final String[] PATHS = { "type", "name", "guid" };
	/**
	 * Uuid of the first check in the "Basic model checks" set, used as a key into the run results.
	 */
	private static final String NAME_CHECK = "0b3e5d7f-1a2c-4b6d-8e9f-a1b2c3d4e5f6";
	/**
	 * Uuid of a second check in the same set, also looked up in the run results.
	 */
	private static final String DOOR_CHECK = "7c8d9e0f-2b3a-4c5d-9e6f-b2c3d4e5f6a7";

	private static StandInServer server;
	private static BimWorksClient client;
	/** Two walls, the second without a name, and a door. */
	private static UploadModelResponse unnamed;
	/** One named wall and a door. */
	private static UploadModelResponse named;

	@BeforeAll
	static void start(@TempDir Path dir) throws Exception {
		// Port 0 and an admin user; the client logs in with the same pair, and every later call
		// goes through this session.
		server = new StandInServer(0, "admin", "secret");
		client = new BimWorksClient(server.getAddress());
		client.loginWithUsernamePassword("admin", "secret");
		UUID folder = client.createNode(client.getRootNodeUuid(), "checks", true);
		// STEP entity numbers become oids, so these walls are version-10 and version-11 in the
		// results. The first wall's name uses the doubled quote to escape, and must come back as
		// Wall 'A'. The second wall's name slot is $, with text only in the next slot, so its name
		// comes back as null.
		unnamed = client.uploadModel(folder, ifc(dir.resolve("unnamed.ifc"), "#10=IFCWALL('1xS3BCk291UvhgP2dvNMKI',#2,'Wall ''A''',$,$,$,$,$,$);",
				"#11= IFCWALL('1xS3BCk291UvhgP2dvNMKJ',#2,$,'no name',$,$,$,$,$);", "#12=IFCDOOR('2xS3BCk291UvhgP2dvNMKI',#2,'Door',$,$,$,$,$,$,$,$);"));
		// In this model the door is entity #11, which is why the TableExport test expects the qid
		// version-11.
		named = client.uploadModel(folder, ifc(dir.resolve("named.ifc"), "#10=IFCWALL('3xS3BCk291UvhgP2dvNMKI',#2,'Wall',$,$,(#3,#4),$,$,$);",
				"#11=IFCDOOR('4xS3BCk291UvhgP2dvNMKI',#2,'Door',$,$,$,$,$,$,$,$);"));
	}

	/**
	 * Writes a minimal IFC4 STEP file: a header, a project at #1 and an owner history at #2 that
	 * the given entities reference, then the entities, one per line. It returns the path that
	 * Files.writeString gives back.
	 */
	private static Path ifc(Path file, String... entities) throws Exception {
		return Files.writeString(file, "ISO-10303-21;\nHEADER;\nFILE_SCHEMA(('IFC4'));\nENDSEC;\nDATA;\n#1=IFCPROJECT('0YvctVUKr0kugbFTf53O9L',$,'Project',$,$,$,$,$,$);\n"
				+ "#2=IFCOWNERHISTORY($,$,$,.ADDED.,$,$,$,0);\n" + String.join("\n", entities) + "\nENDSEC;\nEND-ISO-10303-21;\n");
	}

	@AfterAll
	static void stop() throws Exception {
		// The client is closed first, while the server it talks to is still running.
		client.close();
		server.close();
	}

	@Test
	void queryGivesOneRowPerWallAndTokensGiveTheSameRows() throws Exception {
		// Only the two walls match: the door is left out. The null name shows up as JSON null, and
		// %1$s puts the same version uuid into both qids.
		ArrayNode walls = client.query(new BimQuery().addType("IfcWall"), PATHS, unnamed.getNodeUuid());
		assertEquals(Response.OBJECT_MAPPER.readTree("""
				[{"qid":"%1$s-10","type":"IfcWall","name":"Wall 'A'","guid":"1xS3BCk291UvhgP2dvNMKI"},
				 {"qid":"%1$s-11","type":"IfcWall","name":null,"guid":"1xS3BCk291UvhgP2dvNMKJ"}]""".formatted(unnamed.getVersionUuid())), walls);

		// The query is read from JSON because it selects by qid. Searching both models still gives
		// a single row, since the qid names a version of the unnamed model.
		BimQuery byQid = BimQuery.of(Response.OBJECT_MAPPER.readTree("{\"version\":1,\"qids\":[\"" + unnamed.getVersionUuid() + "-11\"]}"));
		ArrayNode row = client.query(byQid, new String[] { "guid" }, unnamed.getNodeUuid(), named.getNodeUuid());
		assertEquals(Response.OBJECT_MAPPER.readTree("[{\"qid\":\"" + unnamed.getVersionUuid() + "-11\",\"guid\":\"1xS3BCk291UvhgP2dvNMKJ\"}]"), row);

		// Both token routes must give exactly the rows of the direct query above: the delegated
		// query with the node given last, and generateQueryToken with the node set given first.
		ObjectNode delegated = client.queryDelegated(new BimQuery().addType("IfcWall"), PATHS, Duration.ofMinutes(5), unnamed.getNodeUuid());
		assertEquals(walls, client.queryWithToken(delegated));
		ObjectNode generated = client.generateQueryToken(Set.of(unnamed.getNodeUuid()), new BimQuery().addType("IfcWall"), PATHS, Duration.ofMinutes(5));
		assertEquals(walls, client.queryWithToken(generated));
	}

	@Test
	void unknownOrExpiredQueryTokenIsRefused() throws Exception {
		// Duration.ZERO makes the token expire at once, so redeeming it is refused with
		// BimWorksException.
		ObjectNode expired = client.queryDelegated(new BimQuery(), PATHS, Duration.ZERO, unnamed.getNodeUuid());
		assertThrows(BimWorksException.class, () -> client.queryWithToken(expired));
		ObjectNode unknown = client.queryDelegated(new BimQuery(), PATHS, Duration.ofMinutes(5), unnamed.getNodeUuid());
		// with returns the existing input object, so this overwrites a valid token with one the
		// server never issued.
		unknown.with("input").put("token", "0123");
		assertThrows(BimWorksException.class, () -> client.queryWithToken(unknown));
	}

	@Test
	void requestBuiltByHandGivesTheTaskOutput() throws Exception {
		// Here the request carries the task name and its three inputs directly, the model is named
		// by its version uuid rather than its node uuid, and executeAsyncTask returns the task
		// output.
		Request request = client.createRequest();
		request.setTaskName("TableExport");
		request.set("query", new BimQuery().addType("IFCDOOR").toJson());
		request.set("paths", Response.createArray().add("type").add("name"));
		request.set("models", Response.createArray().add(named.getVersionUuid().toString()));
		assertEquals(Response.OBJECT_MAPPER.readTree("[{\"qid\":\"" + named.getVersionUuid() + "-11\",\"type\":\"IFCDOOR\",\"name\":\"Door\"}]"),
				client.executeAsyncTask(request));
	}

	@Test
	void checksGiveResultsPerObjectTheirBcfAndTheModelReport() throws Exception {
		ObjectNode set = client.modelChecks.getModelCheckDefinitionSetByName(new GetModelCheckDefinitionSetByNameInput("Basic model checks"));
		// The set is found by name, and its first check must be NAME_CHECK.
		assertEquals(NAME_CHECK, set.at("/checks/0/uuid").asText());
		UUID setUuid = UUID.fromString(set.get("uuid").asText());

		// runChecks waits up to a minute for the run. On the unnamed model the name check reports
		// one error and one success, and the failing entry, at index 1, is the nameless wall, oid
		// 11, together with its file name.
		JsonNode run = client.modelChecks.runChecks(setUuid, Set.of(unnamed.getNodeUuid()), null).await(1, TimeUnit.MINUTES).getOutput();
		JsonNode names = run.at("/results/" + NAME_CHECK + "/checkResults");
		assertEquals("ERROR", names.at("/summary/overallResult").asText());
		assertEquals(1, names.at("/summary/errors").asInt());
		assertEquals(1, names.at("/summary/successes").asInt());
		assertEquals(unnamed.getVersionUuid() + "-11", qid(names.at("/results/1/qid")));
		assertEquals("ERROR", names.at("/results/1/checkResult").asText());
		assertEquals("unnamed.ifc", names.at("/results/1/modelInfo/filename").asText());
		assertEquals("SUCCESS", run.at("/results/" + DOOR_CHECK + "/checkResults/summary/overallResult").asText());
		// The other check passes, and the value in its check logic is 1.
		assertEquals(1, run.at("/results/" + DOOR_CHECK + "/checkResults/results/0/checkLogic/value").asInt());

		JsonNode clean = client.modelChecks.runChecks(setUuid, Set.of(named.getNodeUuid()), null).await(1, TimeUnit.MINUTES).getOutput();
		// For a model that passes everything, overallResult sits directly under each check uuid
		// rather than under checkResults/summary.
		assertEquals("SUCCESS", clean.at("/results/" + NAME_CHECK + "/overallResult").asText());
		assertEquals("SUCCESS", clean.at("/results/" + DOOR_CHECK + "/overallResult").asText());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The BCF archive for the first run is downloaded into memory, and each zip entry is read
		// as UTF-8 text keyed by its name.
		client.modelChecks.downloadCheckResultsAsBcf(UUID.fromString(run.get("uuid").asText())).download(out);
		Map<String, String> entries = new LinkedHashMap<>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				entries.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		// The archive holds exactly bcf.version and one topic, named after the failing result's
		// uuid, and that topic's markup names the nameless wall's GUID.
		String topic = names.at("/results/1/uuid").asText() + "/markup.bcf";
		assertEquals(Set.of("bcf.version", topic), entries.keySet());
		assertTrue(entries.get(topic).contains("1xS3BCk291UvhgP2dvNMKJ"), entries.get(topic));

		// The report is keyed by node uuid. The upload time is read as a UTC LocalDateTime and
		// must be within five minutes of now. The entity counts include the project and owner
		// history that ifc writes.
		JsonNode report = client.modelChecks.getModelReport(Set.of(unnamed.getNodeUuid())).await(1, TimeUnit.MINUTES).getOutput().get(unnamed.getNodeUuid().toString());
		assertEquals("unnamed.ifc", report.at("/modelInfo/filename").asText());
		assertEquals("0YvctVUKr0kugbFTf53O9L", report.at("/modelInfo/ifcProjectGuid").asText());
		LocalDateTime uploaded = LocalDateTime.parse(report.at("/modelInfo/uploadDateTimeUtc").asText());
		assertTrue(Duration.between(uploaded, LocalDateTime.now(ZoneOffset.UTC)).abs().toMinutes() < 5, uploaded.toString());
		assertEquals(Response.OBJECT_MAPPER.readTree("{\"IFCDOOR\":1,\"IFCOWNERHISTORY\":1,\"IFCPROJECT\":1,\"IFCWALL\":2}"), report.get("entityCounts"));
	}

	/**
	 * Rebuilds the version-oid text from the object form of a qid, with its versionUuid and oid
	 * fields, so it can be compared as a string.
	 */
	private static String qid(JsonNode qid) {
		return qid.get("versionUuid").asText() + "-" + qid.get("oid").asInt();
	}

	@Test
	void unknownCheckSetIsRefused() {
		assertThrows(BimWorksException.class, () -> client.modelChecks.getModelCheckDefinitionSetByName(new GetModelCheckDefinitionSetByNameInput("No such set")));
	}
}
