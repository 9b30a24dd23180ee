/*
 * Builds requests for a node, sends them as tasks over a NodeTransport and routes the updates that
 * come back to the task that asked. Requests are stamped with this client's node UUID, a generated
 * id, the current auth and, when a transport exists, its own endpoint id. The constructors that
 * take or build a transport register this object as the transport's callback and start the
 * notification thread. The login methods store the returned auth for later requests and reconnect
 * the transport with it. The registerStream methods place data in the node's stream manager under
 * a key, a random UUID string unless the caller supplies one.
 */
package nl.garririo.backplanepublic.client;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.InputStream;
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
import java.util.concurrent.TimeUnit;

import nl.miderel.bimworks.storage.DurabilityScope;
import nl.garririo.backplane.LocalStorageManager;
import nl.garririo.backplane.StorageManager;
import nl.garririo.backplanepublic.client.auth.Auth;
import nl.garririo.backplanepublic.common.AsyncCallback;
import nl.garririo.backplanepublic.common.ClientNodeInterface;
import nl.garririo.backplanepublic.common.ClientTask;
import nl.garririo.backplanepublic.common.CommonErrorCode;
import nl.garririo.backplanepublic.common.ExecuteException;
import nl.garririo.backplanepublic.common.InputStreamStreamDescriptor;
import nl.garririo.backplanepublic.common.JsonUpdate;
import nl.garririo.backplanepublic.common.LightContainerInterface;
import nl.garririo.backplanepublic.common.NodeClientException;
import nl.garririo.backplanepublic.common.NodeTransport;
import nl.garririo.backplanepublic.common.Progress;
import nl.garririo.backplanepublic.common.Request;
import nl.garririo.backplanepublic.common.RequestFactory;
import nl.garririo.backplanepublic.common.Response;
import nl.garririo.backplanepublic.common.ResponseListener;
import nl.garririo.backplanepublic.common.ResponseType;
import nl.garririo.backplanepublic.common.RoutingException;
import nl.garririo.backplanepublic.common.StreamAlreadyRegisteredException;
import nl.garririo.backplanepublic.common.StreamDescriptor;
import nl.garririo.backplanepublic.common.StreamManager;
import nl.garririo.backplanepublic.common.UpdateInterface;
import nl.garririo.backplanepublic.common.UrlStreamDescriptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a NodeTransport and keeps every task it issues in asyncCalls, keyed by id, until its
 * response, so updates from the transport can be routed back to that task. Updates are run one at
 * a time, in arrival order, on a single notification thread.
 */
public class NodeClient implements AutoCloseable, AsyncCallback, RequestFactory {

	private static final Logger LOGGER = LoggerFactory.getLogger(NodeClient.class);

	/**
	 * Tasks are added from callers' threads and read by newData and the notification thread, so
	 * access goes through a synchronized map. A task is removed once its response has been handled.
	 */
	private final Map<UUID, AsyncTask> asyncCalls = Collections.synchronizedMap(new HashMap<UUID,AsyncTask>());
	/**
	 * Stays null after the single-argument UUID constructor alone; newRequest and augmentRequest
	 * check for null before reading the endpoint id.
	 */
	private NodeTransport nodeTransport;
	private LightContainerInterface node;
	/**
	 * Null until setAuth or a login call sets it; it is copied onto each request built afterwards,
	 * and getUsername reads from it.
	 */
	private ObjectNode auth;
	/**
	 * Unbounded queue of update handlers filled by newData and drained only by the notification
	 * thread, which keeps updates in arrival order.
	 */
	private final LinkedBlockingQueue<Runnable> notificationQueue = new LinkedBlockingQueue<>();
	/**
	 * Volatile because close writes it on the caller's thread while newData and the notification
	 * loop read it on others.
	 */
	private volatile boolean closed = false;
	private final UUID nodeUuid;
	private Thread notificationProcessorThread;
	/**
	 * Used by the constructors that build their own StreamManager, rooted at its "streams"
	 * subdirectory.
	 */
	private StorageManager storageManager = new LocalStorageManager();

	/**
	 * Sets only the node UUID: no transport, no node and no notification thread, so the other
	 * constructors chain to it and then fill those in.
	 */
	public NodeClient(UUID nodeUuid) {
		this.nodeUuid = nodeUuid;
	}

	public NodeClient(NodeTransport nodeTransport, UUID nodeUuid, StreamManager streamManager) throws IOException {
		this(nodeUuid);

		this.nodeTransport = nodeTransport;
		this.node = new ClientNodeInterface(streamManager) {};
		// Updates that arrive before start() are only queued, so they are handled once the thread
		// runs.
		nodeTransport.setAsyncCallback(this);

		start();
	}

	/**
	 * The loop blocks in take(), so the closed flag alone cannot wake it; close() interrupts the
	 * thread to end the loop. A failing handler is logged and the loop moves on to the next one.
	 * An interrupt is logged as an error only when close() has not been called.
	 */
	private void start() {
		this.notificationProcessorThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while(!closed) {
						Runnable r = notificationQueue.take();
						try {
							r.run();
						} catch (Throwable t) {
							LOGGER.error("", t);
						}
					}
				} catch (InterruptedException e) {
					if(!closed) {
						LOGGER.error("", e);
					}
				}
			}
		});
		this.notificationProcessorThread.setName("NodeClient notification processor");
		this.notificationProcessorThread.start();
	}

	public NodeClient(NodeTransport nodeTransport, UUID nodeUuid) throws IOException {
		this(nodeUuid);

		this.nodeTransport = nodeTransport;
		// Streams are kept through the local storage manager under "streams", with JVM durability
		// scope.
		this.node = new ClientNodeInterface(new StreamManager(storageManager.chroot(Paths.get("streams")), DurabilityScope.JVM)) {};
		nodeTransport.setAsyncCallback(this);

		start();
	}

	public NodeClient(NodeTransport transport) throws IOException {
		// The cast picks the (NodeTransport, UUID) overload over the one taking a
		// LightContainerInterface; requests from this client then carry a null node UUID.
		this(transport, (UUID)null);
	}

	public NodeClient(NodeTransport nodeTransport, LightContainerInterface node) throws IOException {
		// The node UUID is read from the given node, so node must not be null.
		this(node.getNodeUuid());

		this.nodeTransport = nodeTransport;
		this.node = node;
		nodeTransport.setAsyncCallback(this);

		start();
	}

	public NodeClient(String address) throws Exception {
		// Connects with no node UUID and the transport name "unknown".
		this(address, null, "unknown");
	}

	/**
	 * The request asks for a 10 second timeout while the caller waits up to one minute; an
	 * interrupt becomes an ExecuteException with ClientErrorCode.INTERRUPTED.
	 */
	public ObjectNode getThisNodeInfo() throws ExecuteException {
		Request request = createRequest();
		request.setTaskName("GetThisNodeInfo");
		request.setTimeOut(10, TimeUnit.SECONDS);
		ClientTask task = createAsyncTask(request);
		task.exec();

		try {
			return task.await(1, TimeUnit.MINUTES).getObjectOutput();
		} catch (InterruptedException e) {
			throw new ExecuteException(ClientErrorCode.INTERRUPTED);
		}
	}

	public NodeClient(String address, UUID nodeUuid, String name) throws Exception {
		this(nodeUuid);

		this.node = new ClientNodeInterface(new StreamManager(storageManager.chroot(Paths.get("streams")), DurabilityScope.JVM)) {};

		// Only scheme, host and port are passed on; a URI with no explicit port yields -1 from
		// getPort.
		URI uri = URI.create(address);
		WebSocketNodeTransport transport = new WebSocketNodeTransport(uri.getScheme(), uri.getHost(), uri.getPort(), name);
		nodeTransport = transport;
		transport.setAsyncCallback(this);
		// Throws TimeoutException if not connected within 5 seconds, or ExecutionException if the
		// connection fails; the notification thread is then never started.
		transport.connect().get(5, TimeUnit.SECONDS);
		start();
	}

	/**
	 * Assigns the final nodeUuid field directly instead of chaining to this(nodeUuid).
	 */
	public NodeClient(LightContainerInterface node, NodeTransport nodeTransport, UUID nodeUuid) throws IOException {
		this.node = node;
		this.nodeTransport = nodeTransport;
		this.nodeUuid = nodeUuid;
		nodeTransport.setAsyncCallback(this);

		start();
	}

	/**
	 * The flag is set first, so newData drops any update that arrives while closing and the
	 * interrupt is not logged as an error. Errors from closing the transport are ignored so that
	 * the thread and the node are still shut down. Handlers left in the queue are not run.
	 */
	@Override
	public void close() throws InterruptedException {
		closed = true;
		try {
			nodeTransport.close();
		} catch (Exception e) {
		}
		if(notificationProcessorThread != null) {
			notificationProcessorThread.interrupt();
		}
		if(node instanceof ClientNodeInterface) {
			((ClientNodeInterface)node).close();
		}
	}

	public Response executeSync(Request request) throws IOException, ExecuteException {
		// Waits up to 60 minutes.
		return executeSync(request, 60, TimeUnit.MINUTES);
	}

	/**
	 * The same timeout is set on the request and used for the local wait. A response with an error
	 * node becomes an ExecuteException carrying that node; an interrupt becomes an
	 * ExecuteException with CommonErrorCode.INTERRUPTED.
	 */
	public Response executeSync(Request request, long timeout, TimeUnit timeUnit) throws IOException, ExecuteException {
		request.setSync(true);
		request.setTimeOut(timeout, timeUnit);
		ClientTask task = createAsyncTask(request);
		try {
			task.addResponseListener(new ResponseListener() {
				@Override
				public void response(Response response) {
				}
			});

			// The response is taken from await rather than from the empty listener added above.
			task.exec();
			Response response = task.await(timeout, timeUnit);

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
	 * A request with a time unit keeps its own timeout, for example 30 seconds stays 30 seconds;
	 * one without a time unit gets 10 minutes.
	 */
	public ClientTask createAsyncTask(Request request) {
		if(request.getTimeUnit() != null) {
			return createAsyncTask(request, request.getTimeOut(), request.getTimeUnit());
		} else {
			return createAsyncTask(request, 10, TimeUnit.MINUTES);
		}
	}
	public ClientTask createAsyncTask(Request request, long timeout,
			TimeUnit timeUnit) {
		request.setTimeOut(timeout, timeUnit);
		AsyncTask task = new AsyncTask(node, nodeTransport, request);
		// The task is registered before it is returned, so it is in place before the caller runs
		// exec and updates for its id can find it.
		asyncCalls.put(task.getId(), task);
		return task;
	}

	@Override
	public void newData(UUID id, ResponseType type, byte[] data) {
		// The id argument is not used here; routing goes by the id of the update built from type
		// and data.
		newData(JsonUpdate.create(type, data));
	}

	@Override
	public Request createRequest(ObjectNode auth) {
		Request request = new Request();

		// augmentRequest first stamps the stored auth; the next line replaces it with the auth
		// passed in.
		this.augmentRequest(request);
		request.auth(auth);

		return request;
	}
	@Override
	public Request newRequest() {
		Request request = new Request();
		request.setNodeUuid(nodeUuid);
		request.generateId();
		request.auth(auth);
		if(nodeTransport != null) {
			request.setEndPointId(nodeTransport.getOwnEndpointId());
		}
		return request;
	}
	@Override
	public Request newRequest(String taskName) {
		Request request = new Request();
		request.setNodeUuid(nodeUuid);
		request.setTaskName(taskName);
		request.generateId();
		request.auth(auth);
		if(nodeTransport != null) {
			request.setEndPointId(nodeTransport.getOwnEndpointId());
		}
		return request;
	}
	@Override
	public Request newRequest(String project, String taskName) {
		Request request = new Request();
		request.setNodeUuid(nodeUuid);
		request.setProject(project);
		request.setTaskName(taskName);
		request.generateId();
		request.auth(auth);
		if(nodeTransport != null) {
			request.setEndPointId(nodeTransport.getOwnEndpointId());
		}
		return request;
	}
	@Override
	public ClientTask create(Request request) throws RoutingException {
		// Serves the RequestFactory interface with the same timeout choice as
		// createAsyncTask(Request).
		return createAsyncTask(request);
	}

	public void autenticate(Auth auth) throws NodeClientException {
		// The Auth object gets this client and decides how to authenticate through it, for example
		// by calling login or setAuth.
		auth.authenticate(this);
	}
	/**
	 * On success the returned auth is stored, so later requests from createRequest carry it, and
	 * it is passed to the transport. An IOException is logged and thrown as NodeClientException.
	 */
	public void login(String token) throws NodeClientException {
		// Uses the "Auth" project; success and failure are handled like the username and password
		// login below.
		Request request = createRequest();
		request.setProject("Auth");
		request.setTaskName("LoginWithToken");
		ObjectNode node = request.createObject();
		node.put("token", token);
		request.setInput(node);
		try {
			// Any response without an "auth" field in its output, including an error response,
			// ends in a NodeClientException whose message holds the error node, if any, and the
			// response.
			Response response = executeSync(request, 10, TimeUnit.SECONDS);
			if(response.getOutput() != null && response.getOutput().has("auth")) {
				ObjectNode newAuth = (ObjectNode) response.getOutput().get("auth");
				this.auth = newAuth;
				nodeTransport.connectAsync(newAuth);
				LOGGER.info("Login successfull");
			} else {
				throw new NodeClientException("No auth in response to login call " + (response.getErrorNode() != null ? response.getErrorNode().toString() : "" ) + response);
			}
		} catch (IOException e) {
			LOGGER.error("", e);
			throw new NodeClientException("Login call failed: " + e.getMessage());
		} catch (ExecuteException e) {
			throw new NodeClientException(e);
		}
	}
	/**
	 * Returns the new auth on success; an IOException is logged and thrown as NodeClientException.
	 */
	public ObjectNode login(String username, String password) throws NodeClientException {
		Request request = createRequest();
		request.setProject("BackplaneServer");
		request.setTaskName("Login");
		ObjectNode node = request.createObject();
		node.put("username", username);
		node.put("password", password);
		request.setInput(node);
		try {
			Response response = executeSync(request, 10, TimeUnit.SECONDS);
			if(response.getOutput() != null && response.getOutput().has("auth")) {
				ObjectNode newAuth = (ObjectNode) response.getOutput().get("auth");
				this.auth = newAuth;
				nodeTransport.connectAsync(newAuth);
				return auth;
			} else {
				throw new NodeClientException("No auth in response to login call " + (response.getErrorNode() != null ? response.getErrorNode().toString() : "" ) + response);
			}
		} catch (IOException e) {
			LOGGER.error("", e);
			throw new NodeClientException("Login call failed: " + e.getMessage());
		} catch (ExecuteException e) {
			throw new NodeClientException(e);
		}
	}
	/**
	 * Works like login(username, password) but calls LoginWithUsernamePassword in the
	 * "BimRepository" project.
	 */
	public ObjectNode loginApp(String username, String password) throws NodeClientException {
		Request request = createRequest();
		request.setProject("BimRepository");
		request.setTaskName("LoginWithUsernamePassword");
		ObjectNode node = request.createObject();
		node.put("username", username);
		node.put("password", password);
		request.setInput(node);
		try {
			Response response = executeSync(request, 10, TimeUnit.SECONDS);
			if(response.getOutput() != null && response.getOutput().has("auth")) {
				ObjectNode newAuth = (ObjectNode) response.getOutput().get("auth");
				this.auth = newAuth;
				nodeTransport.connectAsync(newAuth);
				return auth;
			} else {
				throw new NodeClientException("No auth in response to login call " + (response.getErrorNode() != null ? response.getErrorNode().toString() : "" ) + response);
			}
		} catch (IOException e) {
			LOGGER.error("", e);
			throw new NodeClientException("Login call failed: " + e.getMessage());
		} catch (ExecuteException e) {
			throw new NodeClientException(e);
		}
	}
	/**
	 * Affects only requests created after this call and, unlike the login methods, does not
	 * reconnect the transport.
	 */
	public void setAuth(ObjectNode auth) {
		this.auth = auth;
	}
	public Request createRequest() {
		return createRequest(auth);
	}
	public void connectAsync(ObjectNode auth) {
		nodeTransport.connectAsync(auth);
	}
	public void registerStream(String key, ByteSource source) throws IOException, StreamAlreadyRegisteredException {
		// Registers the caller's key as given; StreamAlreadyRegisteredException signals a key that
		// is already taken.
		node.getStreamManager().registerStream(key, source, null);
	}
	public String registerStream(ByteSource source) throws IOException, StreamAlreadyRegisteredException {
		// A random UUID key, returned so the caller can refer to the stream in a request.
		String key = UUID.randomUUID().toString();
		node.getStreamManager().registerStream(key, source, null);
		return key;
	}
	public String registerStream(Path path) throws StreamAlreadyRegisteredException {
		String key = UUID.randomUUID().toString();
		node.getStreamManager().registerStream(key, path, null);
		return key;
	}
	public UUID getNodeUuid() {
		return nodeUuid;
	}
	/**
	 * The lookup runs on the caller's thread, but the task is fetched again later on the
	 * notification thread. Updates for unknown ids are logged and dropped. A RESPONSE update
	 * removes the task after handling, so any later update with that id is dropped.
	 */
	public void newData(final UpdateInterface update) {
		if(closed) {
			return;
		}
		if(asyncCalls.containsKey(update.getId())) {
			notificationQueue.add(new Runnable() {

				@Override
				public void run() {
					try {
						asyncCalls.get(update.getId()).update(update);
						if (update.getResponseType() == ResponseType.RESPONSE) {
							asyncCalls.remove(update.getId());
						}
					} catch (Throwable t) {
						LOGGER.error("", t);
					}
				}});
		} else {
			LOGGER.info("No request found with id " + update.getId());
		}
	}
	public String registerStream(ByteBuffer buffer) throws IOException, StreamAlreadyRegisteredException {
		// Takes the bytes from position to limit of the backing array. It throws for buffers
		// without an accessible array, such as direct or read-only buffers.
		return registerStream(ByteSource.wrap(buffer.array()).slice(buffer.arrayOffset() + buffer.position(), buffer.remaining()));
	}
	/**
	 * A known id returns its task. Otherwise a task is built from the id alone, marked as already
	 * executed or executing and registered, so updates for that id reach it.
	 */
	public ClientTask get(UUID id) {
		if(asyncCalls.containsKey(id)) {
			return asyncCalls.get(id);
		}
		Request request = Request.fromId(id);
		request.auth(auth);
		AsyncTask task = new AsyncTask(node, nodeTransport, request);
		task.setExecutedOrExecuting(true);
		asyncCalls.put(task.getId(), task);
		return task;
	}
	public Future<Void> getStream(String key, OutputStream fos) {
		// The transport writes the stream with this key into fos; the Future tracks the transfer.
		return nodeTransport.receiveStream(key, fos);
	}
	public Future<Void> getStream(StreamDescriptor streamDescriptor, OutputStream fos) {
		return nodeTransport.receiveStream(streamDescriptor.getKey(), fos);
	}
	public LightContainerInterface getNode() {
		return node;
	}
	public ObjectNode getAuth() {
		return auth;
	}
	public String getUsername() {
		// Reads auth.input.username; with no auth set this throws NullPointerException, and a
		// missing field makes Jackson's get return null, which also throws.
		return auth.get("input").get("username").asText();
	}
	public String registerStream(String mimeType, String name, String urlString, long contentLength) throws MalformedURLException, StreamAlreadyRegisteredException {
		String key = UUID.randomUUID().toString();
		// An unparseable urlString throws MalformedURLException before anything is registered; the
		// descriptor records the URL and the declared length.
		node.getStreamManager().putStream(new UrlStreamDescriptor(key, name, mimeType, new URL(urlString), contentLength));
		return key;
	}
	public NodeTransport getNodeTransport() {
		return nodeTransport;
	}

	public String registerStream(String mimeType, long size, String name, InputStream inputStream) throws StreamAlreadyRegisteredException {
		String key = UUID.randomUUID().toString();
		// The stream is stored with the size the caller declares, under a new random key.
		node.getStreamManager().putStream(new InputStreamStreamDescriptor(key, mimeType, size, name, inputStream));
		return key;
	}

	/**
	 * Waits up to 30 seconds and returns null when the response has no output.
	 */
	public Progress getProgress(UUID id) throws ExecuteException, InterruptedException {
		Request request = createRequest();
		request.setTaskName("GetTaskProgress");
		request.put("id", id.toString());
		ClientTask task = createAsyncTask(request);
		task.exec();
		Response response = task.await(30, TimeUnit.SECONDS);
		if(!response.hasOutput()) {
			// No progress info
			return null;
		}
		return Progress.of(response.getObjectOutput());
	}
	/**
	 * Overwrites any node UUID, id and auth already on the request; the endpoint id is set only
	 * when a transport exists.
	 */
	public void augmentRequest(Request request) {
		request.setNodeUuid(nodeUuid);
		request.generateId();
		request.auth(auth);

		if(nodeTransport != null) {
			request.setEndPointId(nodeTransport.getOwnEndpointId());
		}
	}
}
