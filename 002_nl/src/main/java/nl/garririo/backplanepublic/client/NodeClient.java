package nl.garririo.backplanepublic.client;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import nl.garririo.backplanepublic.client.auth.Auth;
import nl.garririo.backplanepublic.common.AsyncCallback;
import nl.garririo.backplanepublic.common.ClientNodeInterface;
import nl.garririo.backplanepublic.common.ClientTask;
import nl.garririo.backplanepublic.common.CommonErrorCode;
import nl.garririo.backplanepublic.common.ExecuteException;
import nl.garririo.backplanepublic.common.JsonUpdate;
import nl.garririo.backplanepublic.common.LightContainerInterface;
import nl.garririo.backplanepublic.common.NodeClientException;
import nl.garririo.backplanepublic.common.NodeTransport;
import nl.garririo.backplanepublic.common.Request;
import nl.garririo.backplanepublic.common.Response;
import nl.garririo.backplanepublic.common.ResponseType;
import nl.garririo.backplanepublic.common.StreamAlreadyRegisteredException;
import nl.garririo.backplanepublic.common.StreamDescriptor;
import nl.garririo.backplanepublic.common.StreamManager;
import nl.garririo.backplanepublic.common.UpdateInterface;
import nl.garririo.backplanepublic.common.UrlStreamDescriptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeClient implements AutoCloseable, AsyncCallback {
	private static final Logger LOGGER = LoggerFactory.getLogger(NodeClient.class);

	/**
	 * Synchronized because tasks are added by callers while newData and get look them up from
	 * other threads.
	 */
	private final Map<String, AsyncTask> asyncCalls = Collections.synchronizedMap(new HashMap<String, AsyncTask>());

	private NodeTransport nodeTransport;

	private final String nodeId;
	private LightContainerInterface node;
	private ObjectNode auth;

	/**
	 * Core and maximum are both 8, so the pool stays at eight threads, and the unbounded queue
	 * means updates are never rejected while open.
	 */
	private final ThreadPoolExecutor requestThreadPool = new ThreadPoolExecutor(8, 8, 1, TimeUnit.HOURS,
			new LinkedBlockingQueue<Runnable>());

	/**
	 * Volatile so that a close on one thread stops newData on the transport's callback threads.
	 */
	private volatile boolean closed = false;

	public Future<Void> getStream(String streamKey, OutputStream targetStream) {

		return nodeTransport.receiveStream(streamKey, targetStream);

	}
	
	public Future<Void> getStream(StreamDescriptor descriptor, OutputStream targetStream) {
		return nodeTransport.receiveStream(descriptor.getKey(), targetStream);
	}

	public NodeClient(NodeTransport nodeTransport, String nodeId, StreamManager streamManager) throws IOException {
		super();
		this.nodeTransport = nodeTransport;
		this.nodeId = nodeId;

		this.node = new ClientNodeInterface(streamManager) {
		};
		// Registers this client so updates from the transport are routed through newData.
		nodeTransport.setAsyncCallback(this);
	}

	public NodeClient(NodeTransport nodeTransport, String nodeId) throws IOException {
		super();
		this.nodeTransport = nodeTransport;
		this.nodeId = nodeId;

		// Streams are kept under a "streams" directory resolved against the working directory.
		this.node = new ClientNodeInterface(new StreamManager(Paths.get("streams"))) {
		};
		nodeTransport.setAsyncCallback(this);
	}

	public NodeClient(NodeTransport nodeTransport) throws IOException {
		// The cast selects the (NodeTransport, String) constructor; a bare null would be ambiguous
		// with the LightContainerInterface overload.
		this(nodeTransport, (String) null);
	}

	public NodeClient(NodeTransport nodeTransport, LightContainerInterface node) throws IOException {
		super();
		this.nodeTransport = nodeTransport;
		this.node = node;
		this.nodeId = node.getNodeId();
		nodeTransport.setAsyncCallback(this);
	}

	public NodeClient(String nodeHostUrl) throws Exception {
		this(nodeHostUrl, null);
	}

	public ObjectNode getThisNodeInfo() throws ExecuteException {
		Request request = createRequest();
		request.setTaskName("GetThisNodeInfo");
		// The node gets 10 seconds, while the client below waits up to a minute for the response.
		request.setTimeOut(10, TimeUnit.SECONDS);

		ClientTask task = createAsyncTask(request);

		task.exec();

		try {

			Response response = task.await(1, TimeUnit.MINUTES);
			return response.getObjectOutput();

		} catch (InterruptedException e) {
			throw new ExecuteException(ClientErrorCode.INTERRUPTED);
		}
	}

	public NodeClient(String nodeHostUrl, String nodeId) throws Exception {

		this.node = new ClientNodeInterface(new StreamManager(Paths.get("streams"))) {
		};

		URI uri = URI.create(nodeHostUrl);

		HttpAsyncTransportHighLevel transport = new HttpAsyncTransportHighLevel(uri.getScheme(), uri.getHost(),
				uri.getPort());

		this.nodeId = nodeId;
		this.nodeTransport = transport;

		// The callback is set before connecting so that no update during or after connect is lost.
		transport.setAsyncCallback(this);

		// Blocks up to 5 seconds; a timeout or failed connect propagates out of the constructor.
		transport.connect().get(5, TimeUnit.SECONDS);

	}

	public NodeClient(LightContainerInterface node, NodeTransport nodeTransport, String nodeId) throws IOException {
		this.node = node;
		this.nodeTransport = nodeTransport;
		this.nodeId = nodeId;
		nodeTransport.setAsyncCallback(this);
	}

	@Override
	public void close() throws InterruptedException {
		// Set first so that updates arriving during shutdown are dropped instead of queued.
		closed = true;

		try {
			// Failures closing the transport are ignored so the node and pool are still shut down.
			nodeTransport.close();
		} catch (Exception e) {
		}

		if (node instanceof ClientNodeInterface) {
			((ClientNodeInterface) node).close();
		}

		// Interrupts running update handlers, discards queued ones, then waits at most 5 seconds.
		requestThreadPool.shutdownNow();
		requestThreadPool.awaitTermination(5, TimeUnit.SECONDS);

	}

	public Response executeSync(Request request) throws IOException, ExecuteException {
		return executeSync(request, 60, TimeUnit.MINUTES);
	}

	public Response executeSync(Request request, long timeOut, TimeUnit unit) throws IOException, ExecuteException {

		// The timeout is stored on the request, so createAsyncTask below picks up these same
		// values. It is also used for the await.
		request.setSync(true);
		request.setTimeOut(timeOut, unit);

		ClientTask task = createAsyncTask(request);

		try {

			task.exec();

			Response response = task.await(timeOut, unit);

			// Error responses become ExecuteException, so callers only ever receive responses
			// without an error node.
			if (response.getErrorNode() != null) {
				throw new ExecuteException(response.getErrorNode());
			}

			return response;

		} catch (InterruptedException e) {

			LOGGER.error("", e);

			throw new ExecuteException(CommonErrorCode.INTERRUPTED, e);

		}

	}

	/**
	 * Create an async task waits for a response but does not execute the request
	 * until ClientTask.exec() is called on the result
	 * 
	 * @param request
	 * 
	 */
	public ClientTask createAsyncTask(Request request) {

		// Uses the request's own timeout if a unit was set; otherwise 10 minutes.
		if (request.getTimeUnit() != null) {
			return createAsyncTask(request, request.getTimeOut(), request.getTimeUnit());
		}
		return createAsyncTask(request, 10, TimeUnit.MINUTES);
	}

	public ClientTask createAsyncTask(Request request, long timeout, TimeUnit timeUnit) {
		request.setTimeOut(timeout, timeUnit);

		AsyncTask task = new AsyncTask(node, nodeTransport, request);

		// Registered before exec so that updates for this id find the task; unregistered ids are
		// only logged in newData.
		asyncCalls.put(task.getId(), task);

		return task;
	}

	@Override
	public void newData(String id, ResponseType responseType, byte[] data) {
		newData(JsonUpdate.create(responseType, data));

	}

	public Request createRequest(ObjectNode auth) {
		Request request = new Request();
		request.setNodeId(nodeId);
		request.generateId();
		request.auth(auth);

		// Without a transport the endpoint id stays unset.
		if (nodeTransport != null)
			request.setEndPointId(nodeTransport.getOwnEndpointId());

		return request;
	}

	public void autenticate(Auth auth) throws NodeClientException {
		auth.authenticate(this);
	}

	public void login(String token) throws NodeClientException {

		Request request = createRequest();

		request.setProject("Auth");
		request.setTaskName("LoginWithToken");
		ObjectNode jsonInput = request.createObject();
		jsonInput.put("token", token);
		request.setInput(jsonInput);

		try {
			Response response = executeSync(request, 10, TimeUnit.SECONDS);

			if (response.getOutput() != null && response.getOutput().has("auth")) {
				ObjectNode auth = (ObjectNode) response.getOutput().get("auth");
				// The auth is kept for later createRequest calls and used to reconnect the
				// transport.
				this.auth = auth;

				nodeTransport.connectAsync(auth);

				LOGGER.info("Login successfull");
			} else {
				throw new NodeClientException("No auth in response to login call "
						+ ((response.getErrorNode() != null) ? response.getErrorNode().toString() : "") + response);
			}

		} catch (IOException e) {
			LOGGER.error("", e);

		} catch (ExecuteException e) {
			throw new NodeClientException(e);
		}

	}

	public ObjectNode login(String username, String password) throws NodeClientException {

		Request request = createRequest();

		request.setProject("BackplaneServer");
		request.setTaskName("Login");
		ObjectNode jsonInput = request.createObject();
		jsonInput.put("username", username);
		jsonInput.put("password", password);
		request.setInput(jsonInput);

		try {
			Response response = executeSync(request, 10, TimeUnit.SECONDS);

			if (response.getOutput() != null && response.getOutput().has("auth")) {
				ObjectNode auth = (ObjectNode) response.getOutput().get("auth");

				this.auth = auth;

				nodeTransport.connectAsync(auth);

				return auth;
			} else {
				throw new NodeClientException("No auth in response to login call "
						+ ((response.getErrorNode() != null) ? response.getErrorNode().toString() : "") + response);
			}

		} catch (IOException e) {
			LOGGER.error("", e);

		} catch (ExecuteException e) {
			throw new NodeClientException(e);
		}

		return null;
	}

	public ObjectNode loginApp(String username, String password) throws NodeClientException {

		Request request = createRequest();

		request.setProject("BimRepository");
		request.setTaskName("LoginWithUsernamePassword");
		ObjectNode jsonInput = request.createObject();
		jsonInput.put("username", username);
		jsonInput.put("password", password);
		request.setInput(jsonInput);

		try {
			Response response = executeSync(request, 10, TimeUnit.SECONDS);

			if (response.getOutput() != null && response.getOutput().has("auth")) {
				ObjectNode auth = (ObjectNode) response.getOutput().get("auth");

				this.auth = auth;

				nodeTransport.connectAsync(auth);

				return auth;
			} else {
				throw new NodeClientException("No auth in response to login call "
						+ ((response.getErrorNode() != null) ? response.getErrorNode().toString() : "") + response);
			}

		} catch (IOException e) {
			LOGGER.error("", e);

		} catch (ExecuteException e) {
			throw new NodeClientException(e);
		}

		return null;
	}

	public void setAuth(ObjectNode auth) {
		this.auth = auth;
	}

	public Request createRequest() {

		return createRequest(auth);

	}

	public void connectAsync(ObjectNode auth) {
		nodeTransport.connectAsync(auth);

	}

	public void registerStream(String key, ByteSource byteSource)
			throws IOException, StreamAlreadyRegisteredException {
		node.getStreamManager().registerStream(key, byteSource, null);
	}

	public String registerStream(ByteSource byteSource) throws IOException, StreamAlreadyRegisteredException {
		String key = UUID.randomUUID().toString();
		node.getStreamManager().registerStream(key, byteSource, null);
		return key;
	}

	public String registerStream(Path path) throws StreamAlreadyRegisteredException {
		String key = UUID.randomUUID().toString();
		node.getStreamManager().registerStream(key, path, null);

		return key;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void newData(final UpdateInterface responseInterface) {

		if (closed) {
			return;
		}

		// Updates are handed to the pool instead of being processed on the calling thread

		if (asyncCalls.containsKey(responseInterface.getId())) {
			// Each update runs as a separate pool task. Throwables are caught and logged here,
			// since submit would otherwise keep them in a Future nobody reads.
			requestThreadPool.submit(new Runnable() {

				@Override
				public void run() {
					try {
						asyncCalls.get(responseInterface.getId()).update(responseInterface);
					} catch (Throwable t) {
						LOGGER.error("", t);
					}
				}
			});

		} else {
			LOGGER.info("No request found with id " + responseInterface.getId());

		}

	}

	public String registerStream(ByteBuffer byteBuffer) throws IOException, StreamAlreadyRegisteredException {
		// Takes the whole backing array, ignoring position and limit. The buffer must be
		// array-backed and writable, or array() throws.
		return registerStream(ByteSource.wrap(byteBuffer.array()));
	}

	public ClientTask get(String id) {

		if (asyncCalls.containsKey(id)) {
			return asyncCalls.get(id);
		}

		// For an unknown id, a stub task is built carrying the current auth.
		Request requestStub = Request.fromId(id);

		requestStub.auth(auth);

		AsyncTask task = new AsyncTask(node, nodeTransport, requestStub);

		// Marked as executed so the stub only follows an existing request instead of sending a new
		// one.
		task.setExecutedOrExecuting(true);

		asyncCalls.put(task.getId(), task);

		return task;

	}

	public LightContainerInterface getNode() {
		return node;
	}

	public ObjectNode getAuth() {
		return auth;
	}

	public String getUsername() {

		ObjectNode auth = getAuth();

		// Requires prior login or setAuth; the username is read from the auth's input object.
		return auth.get("input").get("username").asText();

	}

	public String registerStream(String id, String name, String file, long size)
			throws MalformedURLException, StreamAlreadyRegisteredException {
		String key = UUID.randomUUID().toString();

		// The file argument must be a valid URL, or MalformedURLException is thrown before
		// anything is registered.
		node.getStreamManager().putStream(new UrlStreamDescriptor(key, name, id, new URL(file), size));
		return key;
	}

	public NodeTransport getNodeTransport() {
		return nodeTransport;
	}

}
