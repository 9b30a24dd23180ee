/*
 * Tests NodeClient against one StandInServer that is shared by the whole class and opened and
 * closed around all the tests. They cover connecting, login, synchronous and asynchronous tasks
 * with their progress and log updates, and the shutdown of client threads on close. They also
 * cover failure at construction when no server listens, and auth given per request or held by the
 * session. Streams are registered in four forms, uploaded and then read back byte for byte.
 */
package nl.garririo.backplanepublic.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.io.ByteSource;

import nl.garririo.backplanepublic.common.ClientTask;
import nl.garririo.backplanepublic.common.ExecuteException;
import nl.garririo.backplanepublic.common.LogMessage;
import nl.garririo.backplanepublic.common.Progress;
import nl.garririo.backplanepublic.common.Request;
import nl.garririo.backplanepublic.common.Response;
import nl.garririo.backplanepublic.common.StreamAlreadyRegisteredException;
import nl.miderel.bimworks.standin.StandInServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NodeClientTest {

	/**
	 * A small IFC file in STEP form, used as upload content and as the bytes expected back on
	 * download.
	 */
	static final byte[] IFC = "ISO-10303-21;\nDATA;\n#1=IFCPROJECT('0YvctVUKr0kugbFTf53O9L',$,'P',$,$,$,$,$,$);\nENDSEC;\nEND-ISO-10303-21;\n".getBytes(StandardCharsets.UTF_8);

	static StandInServer server;

	@TempDir
	Path folder;

	@BeforeAll
	static void start() throws Exception {
		// The tests read the address back through getAddress and log in with the same credentials
		// given here.
		server = new StandInServer(0, "admin", "secret");
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	/** An UploadModelToTree request with the stream attached, under the root. */
	static Request upload(NodeClient client, String key, String filename) throws Exception {
		// Each call first resolves the root node's uuid with a synchronous GetNodeByPath, so
		// building an upload costs one round trip.
		Request root = client.createRequest();
		root.setTaskName("GetNodeByPath");
		root.put("path", "/");
		Request request = client.createRequest();
		request.setTaskName("UploadModelToTree");
		request.put("node_uuid", client.executeSync(root).getObjectOutput().get("uuid").asText());
		request.put("filename", filename);
		// Only the key is attached, so the bytes must already be registered under it, or the
		// upload fails, as the last test shows with "unregistered".
		request.attachStream(key);
		return request;
	}

	private static Set<Thread> threads() {
		// Callers take one snapshot before and one after the client starts, to find the threads
		// started in between.
		return Thread.getAllStackTraces().keySet().stream().filter(Thread::isAlive).collect(Collectors.toSet());
	}

	@Test
	void connectsRunsTasksWithTheirUpdatesAndStopsOnClose() throws Exception {
		Set<Thread> before = threads();
		NodeClient client = new NodeClient(server.getAddress());
		// The constructor connects, so the endpoint id and the node info are already there before
		// login.
		assertNotNull(client.getNodeTransport().getOwnEndpointId());
		assertTrue(client.getThisNodeInfo().get("tasks").toString().contains("UploadModelToTree"));
		client.login("admin", "secret");
		Request version = client.createRequest();
		version.setTaskName("GetApplicationVersion");
		assertTrue(client.executeSync(version).getObjectOutput().get("version").asText().length() > 0);

		List<Progress> progress = new CopyOnWriteArrayList<>();
		List<LogMessage> logs = new CopyOnWriteArrayList<>();
		List<LogMessage> errors = new CopyOnWriteArrayList<>();
		ClientTask task = client.createAsyncTask(upload(client, client.registerStream(ByteSource.wrap(IFC)), "job.ifc"));
		// The listeners are added before exec, so updates from the start of the task reach them.
		task.addProgressListener(progress::add);
		task.addLogListener(Set.of("INFO"), logs::add);
		task.addLogListener(Set.of("ERROR"), errors::add);
		Response response = task.exec().await(30, TimeUnit.SECONDS);

		assertNotNull(response.getObjectOutput().get("version_uuid"));
		// Exactly two progress updates, 0 then 100, are expected, with one INFO log and no ERROR
		// log.
		assertEquals(List.of(0, 100), progress.stream().map(Progress::getProgress).collect(Collectors.toList()));
		assertEquals(1, logs.size());
		assertEquals("INFO", logs.get(0).getLevel());
		assertTrue(errors.isEmpty());
		// getProgress keeps the last update per task id and gives null for an id it never saw.
		Progress last = client.getProgress(task.getId());
		assertEquals(100, last.getProgress());
		assertEquals(progress.get(1).getLabel(), last.getLabel());
		assertNull(client.getProgress(UUID.randomUUID()));

		Set<Thread> started = threads();
		started.removeAll(before);
		client.close();
		for (Thread thread : started) {
			// Only threads named like client, WebSocket or HTTP threads are checked, each allowed
			// up to 5 seconds to end after close.
			if (thread.getName().matches("NodeClient.*|WebSocketClient.*|HttpClient.*")) {
				thread.join(5000);
				assertFalse(thread.isAlive(), thread.getName());
			}
		}
	}

	@Test
	void aServerThatCannotBeReachedFailsTheClientAtOnce() throws Exception {
		int port;
		// Binding to port 0 and then closing the socket yields a port that nothing listens on, so
		// the constructor must throw instead of returning a client.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		assertThrows(ExecutionException.class, () -> new NodeClient("http://localhost:" + port));
	}

	@Test
	void requestsCarryTheGivenAuthAndTheNodeHoldsTheSessionAuth() throws Exception {
		try (NodeClient owner = new NodeClient(server.getAddress()); NodeClient guest = new NodeClient(server.getAddress())) {
			ObjectNode auth = owner.login("admin", "secret");
			// The guest never logs in, so this request works only because it carries the owner's
			// auth.
			Request request = guest.createRequest(auth);
			request.setTaskName("GetNodeByPath");
			request.put("path", "/");
			assertEquals("/", guest.create(request).exec().await(10, TimeUnit.SECONDS).getObjectOutput().get("path").asText());

			// After connectAsync with the auth, the session holds it, so a request built without
			// auth succeeds as well.
			guest.connectAsync(auth);
			Request withoutAuth = guest.createRequest();
			withoutAuth.setTaskName("GetNodeByPath");
			withoutAuth.put("path", "/");
			assertEquals("/", guest.executeSync(withoutAuth, 10, TimeUnit.SECONDS).getObjectOutput().get("path").asText());
		}
	}

	@Test
	void registeredStreamsOfEveryKindReachTheStandIn() throws Exception {
		try (NodeClient client = new NodeClient(server.getAddress())) {
			client.login("admin", "secret");
			Path file = Files.write(folder.resolve("file.ifc"), IFC);
			byte[] other = "ISO-10303-21;\nEND-ISO-10303-21;\n".getBytes(StandardCharsets.UTF_8);
			// The IFC bytes are padded with one extra character at each end, so the ByteBuffer
			// view from offset 1 checks that only the bytes between position and limit are sent.
			byte[] padded = ("x" + new String(IFC, StandardCharsets.UTF_8) + "y").getBytes(StandardCharsets.UTF_8);
			String[] keys = {client.registerStream(file), client.registerStream(ByteSource.wrap(other)),
					client.registerStream(ByteBuffer.wrap(padded, 1, IFC.length)), client.registerStream("application/ifc", other.length, "in.ifc", new ByteArrayInputStream(other))};
			for (int i = 0; i < keys.length; i++) {
				client.executeSync(upload(client, keys[i], "stream" + i + ".ifc"), 30, TimeUnit.SECONDS);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				client.getStream(keys[i], out).get(10, TimeUnit.SECONDS);
				// Indexes 0 and 2 registered the IFC bytes (file and buffer) and 1 and 3 the other
				// bytes, hence i % 2.
				assertArrayEquals(i % 2 == 0 ? IFC : other, out.toByteArray());
			}

			// A key that was never sent fails the download future, which get rethrows as
			// ExecutionException.
			assertThrows(ExecutionException.class, () -> client.getStream("unknown", new ByteArrayOutputStream()).get(10, TimeUnit.SECONDS));
			assertThrows(ExecuteException.class, () -> client.executeSync(upload(client, "unregistered", "none.ifc"), 30, TimeUnit.SECONDS));
			// Keys are single-use: sending again under one that is already registered throws.
			assertThrows(StreamAlreadyRegisteredException.class, () -> client.getNodeTransport().sendStream(keys[0], ByteSource.wrap(IFC)));
		}
	}
}
