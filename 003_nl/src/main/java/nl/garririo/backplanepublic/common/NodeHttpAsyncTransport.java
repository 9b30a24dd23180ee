package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeHttpAsyncTransport implements AsyncTransport {

	private static final int TIMEOUT_SECONDS = 5;
	private static final Logger LOGGER = LoggerFactory
			.getLogger(NodeHttpAsyncTransport.class);
	public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

	/**
	 * Counted down by the first setSession. It is created only once, so it stays open after that.
	 */
	private CountDownLatch latch = new CountDownLatch(1);
	private org.eclipse.jetty.websocket.api.Session session;
	private AsyncCallback asyncCallback;
	protected EndPointId endPointId;
	protected CountDownLatch endPointIdLatch = new CountDownLatch(1);
	private ObjectNode auth;
	private String url;

	private WebSocketClient client;
	
	private Heartbeat heartbeat;
	private WebSocket webSocket;
	private volatile boolean running;
	private HttpClient httpClient;

	public NodeHttpAsyncTransport(ObjectNode auth, AsyncCallback asyncCallback,
			String url, HttpClient httpClient) {
		this.auth = auth;
		this.asyncCallback = asyncCallback;
		this.url = url;
		this.httpClient = httpClient;
	}

	/******************************************************************************************
	 * Connect
	 */
	public void connect() throws InterruptedException, TimeoutException {
		// Reset before reconnecting, so waitForEndPoint waits for this connection's endpoint and
		// not an earlier one.
		this.endPointIdLatch = new CountDownLatch(1);
		this.endPointId = null;
		// Stops the previous client and its heartbeat. Failures are ignored so that the reconnect
		// can go ahead.
		if (client != null) {
			try {
				client.stop();
				if (heartbeat != null) {
					heartbeat.shutdown();
				}
			} catch (Exception e) {
			}
		}
		LOGGER.info("Creating new WebSocketClient for " + url);
		client = new WebSocketClient();
		webSocket = new WebSocket(this);
		try {
			client.start();
			ClientUpgradeRequest request = new ClientUpgradeRequest();
			client.connect(webSocket, URI.create(url), request).get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			return;
		}
		waitForEndPoint(TIMEOUT_SECONDS, TimeUnit.SECONDS);
		// Set only once an endpoint has arrived; a timeout throws before this point.
		running = true;
	}

	public EndPointId waitForEndPoint(long timeout, TimeUnit seconds)
			throws InterruptedException, TimeoutException {
		// Throws TimeoutException when no endpoint arrives within the timeout; otherwise it
		// returns the endpoint set for this connection.
		if (endPointIdLatch.await(timeout, seconds)) {
			return endPointId;
		} else {
			throw new TimeoutException("No endpoint after " + timeout + " " + seconds.toString() + " for " + url);
		}
	}

	public CountDownLatch getLatch() {
		return latch;
	}

	/**
	 * Requires setSession to have run; until then session is null.
	 */
	public void sendMessage(String string) {
		try {
			session.getRemote().sendString(string);
		} catch (IOException e) {
			LOGGER.error("", e);
		}
	}

	public void send(ByteBuffer byteBuffer) {
		try {
			session.getRemote().sendBytes(byteBuffer);
		} catch (IOException e) {
			LOGGER.error("", e);
		}
	}

	private void sendAuth(ObjectNode auth2) {
		ObjectNode node = OBJECT_MAPPER.createObjectNode();
		node.set("auth", auth2);
		StringWriter writer = new StringWriter();
		try {
			OBJECT_MAPPER.writeValue(writer, node);
			sendMessage(writer.toString());
		} catch (JsonGenerationException e) {
			LOGGER.error("", e);
		} catch (JsonMappingException e) {
			LOGGER.error("", e);
		} catch (IOException e) {
			LOGGER.error("", e);
		}
	}

	public void close() {
		System.nanoTime();
		// Cleared first, so the close that follows does not trigger onCloseReconnect.
		running = false;
		if (heartbeat != null) {
			heartbeat.shutdown();
		}
		if (session != null) {
			session.close();
		}
		try {
			// Waits at most 1000 ms for the client to stop.
			client.setStopTimeout(1000);
			client.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		client.destroy();
	}

	public EndPointId getEndPointId() {
		return endPointId;
	}

	/**
	 * Called from WebSocket
	 */
	public void setSession(org.eclipse.jetty.websocket.api.Session session) {
		this.session = session;
		latch.countDown();
		// Auth is sent as the first message, in the form {"auth": ...}, before the heartbeat
		// starts.
		sendAuth(auth);
		heartbeat = new Heartbeat(webSocket, session);
		heartbeat.start();
	}

	public void newData(UUID listenerId, ResponseType responseType, byte[] bytes) {
		if (asyncCallback != null) {
			// Catches Throwable, so a failing callback is only logged and nothing reaches the
			// caller.
			try {
				asyncCallback.newData(listenerId, responseType, bytes);
			} catch (Throwable e) {
				LOGGER.error("", e);
			}
		} else {
			LOGGER.error("No asyncCallback for " + listenerId);
		}
	}

	public void onCloseReconnect() {
		// Reconnects only while running; close clears the flag.
		if (running) {
			LOGGER.info("WebSocket closed, reconnecting [" + url + "]");
			try {
				connect();
			} catch (InterruptedException e) {
				LOGGER.error("", e);
			} catch (TimeoutException e) {
				LOGGER.error("", e);
			}
		}
	}

}
