/*
 * Client-side node transport that sends messages over a websocket and moves bulk data over plain
 * HTTP to the same host and port. The constructor builds the websocket address and calls connect.
 * Connect replaces any earlier client and returns a future tied to a latch, which setEndPointId
 * releases. Bytes and the auth message go out through the CommunicationWebSocket, and incoming
 * data is handed through newData to the registered AsyncCallback. Streams are uploaded with PUT
 * and fetched with a default GET, both at /stream/<key>.
 */
package nl.garririo.backplanepublic.client;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import nl.garririo.backplanepublic.common.AsyncCallback;
import nl.garririo.backplanepublic.common.EndPointId;
import nl.garririo.backplanepublic.common.Heartbeat;
import nl.garririo.backplanepublic.common.NodeTransport;
import nl.garririo.backplanepublic.common.ResponseType;
import nl.garririo.backplanepublic.common.StreamAlreadyRegisteredException;
import nl.garririo.backplanepublic.common.StreamSendException;
import nl.garririo.backplanepublic.common.TransportException;

import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transport over a websocket at path /wsuc on the target host; the endpoint id arrives later
 * through setEndPointId.
 */
public class WebSocketNodeTransport implements NodeTransport {

	private static final Logger LOGGER = LoggerFactory.getLogger(WebSocketNodeTransport.class);

	private String						name;

	private HttpHost					target;
	private CountDownLatch				endPointIdLatch;
	private volatile boolean			running;
	private Heartbeat					heartbeat;
	private WebSocketClient client;
	private CommunicationWebSocket webSocket;
	private EndPointId endPointId;
	private String dest;
	private AsyncCallback asyncCallback;

	public WebSocketNodeTransport(String scheme, String host, int port, String name) throws InterruptedException, ExecutionException, TimeoutException {
		LOGGER.info("New transport " + scheme + "://" + host + ":" + port + " (" + name + ")");
		this.name = name;
		this.target = new HttpHost(scheme, host, port);

		dest = (target.getSchema().equals("https") ? "wss" : "ws") + "://";
		dest += target.getHost();
		if(port != -1 && !(target.getSchema().equals("https") && port == 443) && !(target.getSchema().equals("http") && port == 80)) {
			dest += ":" + port;
		}
		dest += "/wsuc";

		connect();
	}

	@Override
	public void close() throws Exception {
		if(heartbeat != null) {
			heartbeat.shutdown();
		}
		if(client != null) {
			client.stop();
		}
	}

	@Override
	public Future<Void> connect() throws InterruptedException, ExecutionException, TimeoutException {
		// The latch and id are reset before reconnecting, so the returned future completes only
		// once this connection has delivered an endpoint id.
		endPointIdLatch = new CountDownLatch(1);
		endPointId = null;

		// The old client and heartbeat are stopped before a new client is built, and any exception
		// there is swallowed so a reconnect still goes ahead.
		if(client != null) {
			try {
				client.stop();
				if(heartbeat != null) {
					heartbeat.shutdown();
				}
			} catch (Exception e) {
			}
		}

		LOGGER.info("Creating new WebSocketClient for " + dest);
		client = new WebSocketClient();
		webSocket = new CommunicationWebSocket(this);
		try {
			client.start();
			ClientUpgradeRequest request = new ClientUpgradeRequest();
			// Waits at most five seconds for the upgrade handshake; a timeout lands in the catch
			// below.
			client.connect(webSocket, URI.create(dest), request).get(5, TimeUnit.SECONDS);
		} catch (Exception e) {
			// A failed connect is logged and gives a failed future; running is not set.
			LOGGER.error(e.getMessage());
			return CompletableFuture.failedFuture(e);
		}

		// Set only after the handshake succeeded.
		running = true;

		return new CountdownCompletableFuture(endPointIdLatch);
	}


	@Override
	public nl.garririo.backplane.ByteBufferHolder execute(byte[] data) throws IOException, InterruptedException, ExecutionException, TransportException {
		// The bytes go out on the websocket created by the latest connect, and this method always
		// returns null.
		webSocket.send(data);
		return null;
	}


	@Override
	public void setAsyncCallback(AsyncCallback callback) {
		asyncCallback = callback;
	}


	@Override
	public void connectAsync(ObjectNode auth) {
		// The auth object is wrapped as {"auth": ...} and sent as text; a send failure is only
		// logged, so the caller gets no signal.
		ObjectNode message = JsonNodeFactory.instance.objectNode();
		message.set("auth", auth);
		try {
			webSocket.send(message.toString());
		} catch (IOException e) {
			LOGGER.error("", e);
		}
	}


	@Override
	public void sendStream(String key, ByteSource byteSource) throws StreamAlreadyRegisteredException, StreamSendException, ExecutionException {
		int status;
		try {
			HttpURLConnection connection = openStream(key);
			connection.setRequestMethod("PUT");
			connection.setDoOutput(true);
			// A chunk length of 0 makes HttpURLConnection use its default chunk size, so the body
			// is streamed without its length being known first.
			connection.setChunkedStreamingMode(0);
			try (OutputStream out = connection.getOutputStream()) {
				byteSource.copyTo(out);
			}
			// Reading the status only after the output stream is closed ensures the whole body has
			// been written.
			status = connection.getResponseCode();
		} catch (IOException e) {
			throw new StreamSendException("Sending stream " + key + " failed", e);
		}
		// A 409 means the key is already taken. It is checked before the general 2xx test so it
		// raises its own exception.
		if(status == HttpURLConnection.HTTP_CONFLICT) {
			throw new StreamAlreadyRegisteredException("Stream " + key + " already registered");
		}
		// Any status outside 200 to 299 fails; for example, 500 / 100 is 5.
		if(status / 100 != 2) {
			throw new StreamSendException("Sending stream " + key + " failed with HTTP status " + status);
		}
	}

	/**
	 * The node serves streams over HTTP at /stream/<key> on its own host and port.
	 */
	private HttpURLConnection openStream(String key) throws IOException {
		// With a port of -1, URL falls back to the scheme's default port.
		return (HttpURLConnection) new URL(target.getSchema(), target.getHost(), target.getPort(), "/stream/" + key).openConnection();
	}


	@Override
	public EndPointId getOwnEndpointId() {
		return endPointId;
	}


	@Override
	public Future<Void> receiveStream(String key, OutputStream fos) {
		// Runs on the common pool; a non-200 status or an I/O error completes the future
		// exceptionally. fos is not closed here and stays with the caller.
		return CompletableFuture.runAsync(() -> {
			try {
				HttpURLConnection connection = openStream(key);
				if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("Receiving stream " + key + " failed with HTTP status " + connection.getResponseCode());
				}
				try (InputStream in = connection.getInputStream()) {
					in.transferTo(fos);
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
	}


	@Override
	public String getName() {
		return name;
	}


	@Override
	public boolean isConnected() {
		return false;
	}


	@Override
	public void setNodeClient(Object nodeClient) {
	}


	public void onOpen() {
	}


	/**
	 * Passes data straight on, so setAsyncCallback must have been called first or this throws a
	 * NullPointerException.
	 */
	public void newData(UUID uuid, ResponseType responseType, byte[] data) {
		asyncCallback.newData(uuid, responseType, data);
	}


	/**
	 * Completes the future returned by connect. It relies on connect having created the latch
	 * first.
	 */
	public void setEndPointId(EndPointId endPointId) {
		// The id is stored before the count-down, so a thread released by the latch sees it.
		this.endPointId = endPointId;
		endPointIdLatch.countDown();

	}
	public void onCloseReconnect() {
		LOGGER.error("TODO");
	}

}
