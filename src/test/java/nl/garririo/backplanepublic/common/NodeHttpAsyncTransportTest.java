/*
 * Tests NodeHttpAsyncTransport against a running StandInServer. The auth from a NodeClient login
 * is handed to the transport, connect and waitForEndPoint come before any send, and responses
 * reach the callback with the request id and response type. The second test shows that connecting
 * to a port where nothing listens ends in TimeoutException.
 */
package nl.garririo.backplanepublic.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import nl.garririo.backplanepublic.client.NodeClient;
import nl.miderel.bimworks.standin.StandInServer;

import org.junit.jupiter.api.Test;

class NodeHttpAsyncTransportTest {

	@Test
	void sendsARequestWithTheSessionAuthAndHandsTheResponseToTheCallback() throws Exception {
		try (StandInServer server = new StandInServer(0, "admin", "secret")) {
			ObjectNode auth;
			try (NodeClient client = new NodeClient(server.getAddress())) {
				// The client is closed right after login, and the test expects the returned auth
				// to still work for the transport.
				auth = client.login("admin", "secret");
			}
			CompletableFuture<Response> answer = new CompletableFuture<>();
			Request request = new Request("GetNodeByPath");
			// The id must be set before sending so that the callback can pick out the response to
			// this request among other messages.
			request.generateId();
			request.put("path", "/");
			NodeHttpAsyncTransport transport = new NodeHttpAsyncTransport(auth, (id, type, bytes) -> {
				// Only a RESPONSE with the matching id completes the future; any other message is
				// ignored.
				if (id.equals(request.getId()) && type == ResponseType.RESPONSE) {
					answer.complete(new Response(bytes));
				}
			}, "ws://localhost:" + server.getPort() + "/wsuc", null);
			transport.connect();
			// After connect, waitForEndPoint returns the same endpoint object that getEndPointId
			// holds, and that object is not null.
			assertSame(transport.getEndPointId(), transport.waitForEndPoint(1, TimeUnit.SECONDS));
			assertNotNull(transport.getEndPointId());

			transport.sendMessage(request.toJson().toString());
			Response response = answer.get(10, TimeUnit.SECONDS);
			assertFalse(response.hasError());
			assertEquals("/", response.getObjectOutput().get("path").asText());
			transport.close();
		}
	}

	@Test
	void aConnectionThatFailsIsThrown() throws Exception {
		int port;
		// The port comes from a socket that is closed at once, so nothing listens on it when
		// connect runs.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		NodeHttpAsyncTransport transport = new NodeHttpAsyncTransport(null, null, "ws://localhost:" + port + "/wsuc", null);
		assertThrows(TimeoutException.class, transport::connect);
	}
}
