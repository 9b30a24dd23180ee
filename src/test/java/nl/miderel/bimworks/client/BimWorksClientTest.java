/*
 * Integration tests of BimWorksClient against a StandInServer started for each test on a free port
 * with the user admin and password secret. start logs in, stores the root node uuid and writes a
 * small IFC file, and stop closes the client before the server. The tests cover each login route
 * and its errors, building and clearing the node tree, uploading models and versions from a file,
 * a URL and an upload token, downloading with tokens, scoped tokens for another client, and
 * application and model information. The refused helper checks the error code of either exception
 * type the client throws.
 */
package nl.miderel.bimworks.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import nl.garririo.backplane.appbase.library.DefaultErrorCode;
import nl.garririo.backplanepublic.client.NodeClient;
import nl.garririo.backplanepublic.common.ErrorCode;
import nl.garririo.backplanepublic.common.NodeClientException;
import nl.garririo.backplanepublic.common.Request;
import nl.garririo.backplanepublic.common.Response;
import nl.miderel.bimworks.actions.BimWorksErrorCode;
import nl.miderel.bimworks.standin.StandInServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class BimWorksClientTest {

	/**
	 * These fields are set again by start before every test.
	 */
	StandInServer server;
	BimWorksClient client;
	UUID root;
	Path ifc;

	@TempDir
	Path folder;

	@BeforeEach
	void start() throws Exception {
		// Port 0 lets the server choose a free port, and the client reaches it through getAddress.
		server = new StandInServer(0, "admin", "secret");
		client = new BimWorksClient(server.getAddress());
		client.loginWithUsernamePassword("admin", "secret");
		root = client.getRootNodeUuid();
		// Tests that change this file rewrite it, so each test starts from the version written
		// here.
		ifc = ifc("house.ifc", "IFCWALL");
	}

	@AfterEach
	void stop() throws Exception {
		client.close();
		server.close();
	}

	Path ifc(String name, String entity) throws Exception {
		// Writes a minimal IFC file with one entity of the given type, so files made with
		// different entities hold different bytes.
		return Files.writeString(folder.resolve(name), "ISO-10303-21;\nDATA;\n#1=" + entity + "('2O2Fr$t4X7Zf8NOew3FLOH',$,'A',$,$,$,$,$);\nENDSEC;\nEND-ISO-10303-21;\n");
	}

	/**
	 * The code is read from whichever of the two exception types was thrown (any other type fails
	 * the cast) and is compared by its getCode number, not by identity.
	 */
	static void refused(ErrorCode code, Class<? extends Exception> type, Executable executable) {
		Exception e = assertThrows(type, executable);
		ErrorCode got = e instanceof BimWorksException ? ((BimWorksException) e).getErrorCode() : ((NodeClientException) e).getErrorCode();
		assertEquals(code.getCode(), got.getCode());
	}

	/**
	 * The download goes to memory so the bytes can be compared with the file that was uploaded.
	 */
	byte[] download(ObjectNode token) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		client.downloadModelWithToken(token, out);
		return out.toByteArray();
	}

	byte[] download(UUID node) throws Exception {
		// Each download by node gets a fresh token valid for one minute.
		return download(client.generateDownloadToken(node, Duration.ofMinutes(1)));
	}

	@Test
	void logsInEveryWayAndRefusesWrongOnes() throws Exception {
		try (BimWorksClient fresh = new BimWorksClient(server.getAddress())) {
			NodeClient node = fresh.getNodeClient();
			// Before any login the client is refused with INVALID_AUTHENTICATION; a wrong password
			// through NodeClient and an unknown user through the client both give INVALID_LOGIN.
			refused(DefaultErrorCode.INVALID_AUTHENTICATION, BimWorksException.class, fresh::getRootNodeUuid);
			refused(DefaultErrorCode.INVALID_LOGIN, NodeClientException.class, () -> node.login("admin", "wrong"));
			refused(DefaultErrorCode.INVALID_LOGIN, BimWorksException.class, () -> fresh.loginWithUsernamePassword("nobody", "secret"));

			Function<ObjectNode, String> hmac = auth -> auth.get("hmac").asText();
			String first = hmac.apply(node.login("admin", "secret"));
			assertEquals(root, fresh.getRootNodeUuid());
			// An app login gives an hmac different from that of a user login.
			String app = hmac.apply(node.loginApp("admin", "secret"));
			assertNotEquals(first, app);
			// Logging in with an existing hmac gives yet another hmac, different from both earlier
			// ones.
			node.login(first);
			String byToken = hmac.apply(node.getAuth());
			assertFalse(Set.of(first, app).contains(byToken));
			String byPassword = hmac.apply(fresh.loginWithUsernamePassword("admin", "secret"));
			// loginWithUsernamePassword updates the auth held by the NodeClient that the client
			// shares.
			assertEquals(byPassword, hmac.apply(node.getAuth()));
			// An API token with only READ gives a new auth that can still read the root node.
			fresh.loginWithApiToken(fresh.createApiToken(root, "ci", null, null, Set.of(ApiTokenCredential.READ)));
			assertFalse(Set.of(first, app, byToken, byPassword).contains(hmac.apply(node.getAuth())));
			assertEquals(root, fresh.getRootNodeUuid());
			refused(DefaultErrorCode.INVALID_LOGIN, NodeClientException.class, () -> node.login("unknown-token"));
		}
	}

	@Test
	void buildsAndClearsTheModelTree() throws Exception {
		TreeNode rootNode = client.getRootNode();
		assertEquals(root, rootNode.getUuid());
		assertTrue(rootNode.isFolder());
		UUID site = client.createNode(root, "site", true);
		// createNodeIfNotExists returns the uuid of the existing node instead of making a second
		// one.
		assertEquals(site, client.createNodeIfNotExists(root, "site", true));
		UUID building = client.createNodeIfNotExists(site, "building", true);
		assertNotEquals(site, building);
		client.createNode(site, "plan", false);

		assertTrue(client.exists("/site/building"));
		assertFalse(client.exists("/site/garage"));
		TreeNode node = client.getNode("/site/building");
		assertEquals(building, node.getUuid());
		assertEquals(site, node.getParentNodeUuid());
		assertEquals("site", client.getNodeByUuid(site).getName());
		List<String> names = StreamSupport.stream(client.listNodes(site).get("nodes").spliterator(), false).map(n -> n.get("name").asText()).collect(Collectors.toList());
		// The children of site are listed as building, then plan.
		assertEquals(List.of("building", "plan"), names);
		refused(DefaultErrorCode.OBJECT_NOT_FOUND, BimWorksException.class, () -> client.getNode("/site/garage"));

		client.deleteNodeIfExists("/site/building");
		// Deleting a path that is already gone does not throw.
		client.deleteNodeIfExists("/site/building");
		assertFalse(client.exists("/site/building"));
		// After building is deleted, site and plan remain, so clearRepository reports 2.
		assertEquals(2, client.clearRepository());
		assertFalse(client.exists("/site"));

		// The missing folder site-a is created on the way, and only the last part gets the folder
		// flag false.
		UUID phase = client.createNodeIfNotExists(root, "site-a/phase-1", false);
		TreeNode created = client.getNode("/site-a/phase-1");
		assertEquals(phase, created.getUuid());
		assertFalse(created.isFolder());
		assertTrue(client.getNode("/site-a").isFolder());
	}

	@Test
	void uploadsModelsAndVersions() throws Exception {
		UploadModelResponse first = client.uploadModel(root, ifc);
		assertArrayEquals(Files.readAllBytes(ifc), download(first.getNodeUuid()));
		// Uploading the same file name again without an option throws NodeAlreadyExistsException.
		assertThrows(NodeAlreadyExistsException.class, () -> client.uploadModel(root, ifc));

		Path changed = Files.writeString(ifc, "ISO-10303-21;\nEND-ISO-10303-21;\n");
		// NEW_VERSION keeps the node uuid but gives a new version uuid, and a download returns the
		// newest content.
		UploadModelResponse second = client.uploadModel(root, changed, UploadOption.NEW_VERSION);
		assertEquals(first.getNodeUuid(), second.getNodeUuid());
		assertNotEquals(first.getVersionUuid(), second.getVersionUuid());
		TreeNodeVersion version = client.getNodeVersionByUuid(second.getVersionUuid());
		assertEquals(first.getNodeUuid(), version.getNodeUuid());
		assertEquals(Files.size(changed), version.getFilesize());
		// Looking up the node through its first version shows both versions.
		assertEquals(2, client.getNodeByVersionUuid(first.getVersionUuid()).getVersions().size());
		assertArrayEquals(Files.readAllBytes(changed), download(first.getNodeUuid()));

		Path other = ifc("slab.ifc", "IFCSLAB");
		// An upload from a URL takes its name and size from the arguments, not from the file.
		UploadModelResponse byUrl = client.uploadModel(root, "url.ifc", "file", other.toUri().toString(), Files.size(other));
		assertEquals("url.ifc", client.getNodeByUuid(byUrl.getNodeUuid()).getName());
		assertArrayEquals(Files.readAllBytes(other), download(byUrl.getNodeUuid()));

		UUID site = client.createNode(root, "site", true);
		// The upload token is bound to site and to the file, so the model lands at /site with the
		// file's name.
		UploadModelResponse byToken = client.uploadModelWithToken(other, client.generateUploadToken(site, Duration.ofMinutes(1), other));
		assertEquals(site, client.getNode("/site/slab.ifc").getParentNodeUuid());
		assertArrayEquals(Files.readAllBytes(other), download(byToken.getNodeUuid()));

		Request request = client.createRequest();
		request.setTaskName("UploadModelToTree");
		request.put("node_uuid", site.toString());
		request.put("filename", "bad.ifc");
		request.set("hash", Response.createObject().put("partial_sha256", "00"));
		request.attachStream(client.registerStream(other));
		// With this hash the task is refused with VALIDATION_EXCEPTION, and no bad.ifc node is
		// left behind.
		refused(BimWorksErrorCode.VALIDATION_EXCEPTION, BimWorksException.class, () -> client.executeAsyncTask(request));
		assertFalse(client.exists("/site/bad.ifc"));
	}

	@Test
	void tokensGiveTheModelAndScopedAuths() throws Exception {
		UploadModelResponse model = client.uploadModel(root, ifc);
		assertArrayEquals(Files.readAllBytes(ifc), download(client.generateDownloadToken(model.getNodeUuid(), Duration.ofMinutes(1))));
		// A zero duration gives a token that has already expired, so it is refused with
		// INVALID_AUTHENTICATION.
		ObjectNode expired = client.generateDownloadToken(model.getNodeUuid(), Duration.ZERO);
		refused(DefaultErrorCode.INVALID_AUTHENTICATION, BimWorksException.class, () -> client.downloadModelWithToken(expired, new ByteArrayOutputStream()));

		try (BimWorksClient guest = new BimWorksClient(server.getAddress())) {
			// The guest never logs in; a versions token lets it read that version, a nodes token
			// lets it read that node, and a zero-duration nodes token is refused.
			guest.auth(client.createVersionsToken(Set.of(model.getVersionUuid()), Duration.ofMinutes(1)));
			assertEquals(model.getNodeUuid(), guest.getNodeVersionByUuid(model.getVersionUuid()).getNodeUuid());
			guest.auth(client.createNodesToken(Set.of(model.getNodeUuid()), Duration.ofMinutes(1)));
			assertEquals("house.ifc", guest.getNodeByUuid(model.getNodeUuid()).getName());
			guest.auth(client.createNodesToken(Set.of(model.getNodeUuid()), Duration.ZERO));
			refused(DefaultErrorCode.INVALID_AUTHENTICATION, BimWorksException.class, () -> guest.getNodeByUuid(model.getNodeUuid()));
		}
	}

	@Test
	void informsAboutTheApplicationAndItsModels() throws Exception {
		assertTrue(client.getApplicationVersion().length() > 0);
		// A new repository lists no GIS models; after two uploads both node uuids are listed.
		assertEquals(0, client.listModelsForGis().size());
		UUID house = client.uploadModel(root, ifc).getNodeUuid();
		UUID slab = client.uploadModel(root, ifc("slab.ifc", "IFCSLAB")).getNodeUuid();
		ArrayNode models = client.listModelsForGis();
		assertEquals(Set.of(house.toString(), slab.toString()), StreamSupport.stream(models.spliterator(), false).map(m -> m.get("uuid").asText()).collect(Collectors.toSet()));
		// A model without a screenshot gives null, while an unknown uuid gives OBJECT_NOT_FOUND.
		assertNull(client.getLastScreenshotNew(house));
		refused(DefaultErrorCode.OBJECT_NOT_FOUND, BimWorksException.class, () -> client.getLastScreenshotNew(UUID.randomUUID()));
	}
}
