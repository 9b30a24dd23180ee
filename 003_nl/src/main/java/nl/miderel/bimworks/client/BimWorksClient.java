package nl.miderel.bimworks.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import nl.garririo.backplane.appbase.library.DefaultErrorCode;
import nl.garririo.backplanepublic.client.NodeClient;
import nl.garririo.backplanepublic.common.ClientTask;
import nl.garririo.backplanepublic.common.ExecuteException;
import nl.garririo.backplanepublic.common.LightContainerInterface;
import nl.garririo.backplanepublic.common.NodeTransport;
import nl.garririo.backplanepublic.common.Request;
import nl.garririo.backplanepublic.common.Response;
import nl.garririo.backplanepublic.common.StreamAlreadyRegisteredException;
import nl.garririo.backplanepublic.common.StreamManager;

/**
 * A Client for the Building Information Management (BIM) system BimWorks.
 * 
 * The client wraps a {@link NodeClient} and exposes the available sub APIs
 * (file system, GIS, authentication, IFC, uploads, tokens, BIM, admin and
 * model checks).
 *
 */
public class BimWorksClient implements AutoCloseable {
	/**
	 * One mapper shared by every user of the client; the static block below registers its modules
	 * once, when the class loads.
	 */
	public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

	static {
		// Registers every Jackson module found on the classpath, so the mapper's behaviour depends
		// on the runtime dependencies.
		OBJECT_MAPPER.findAndRegisterModules();
	}

	private final NodeClient nodeClient;

	public final FileSystemApi fs;
	public final GisApi gis;
	public final AuthApi auth;
	public final IfcApi ifc;
	public final UploadApi upload;
	public final TokensApi tokens;
	public final Bim bim;
	public final AdminApi admin;
	public final ModelChecks modelChecks;

	/**
	 * Every sub API gets this same client, so all of them send through the one NodeClient. They
	 * are built after nodeClient is assigned, so they can reach it through this client from the
	 * start.
	 */
	BimWorksClient(NodeClient nodeClient) {
		this.nodeClient = nodeClient;
		this.fs = new FileSystemApi(this);
		this.gis = new GisApi(this);
		this.auth = new AuthApi(this);
		this.ifc = new IfcApi(this);
		this.upload = new UploadApi(this);
		this.tokens = new TokensApi(this);
		this.bim = new Bim(this);
		this.admin = new AdminApi(this);
		this.modelChecks = new ModelChecks(this);
	}

	BimWorksClient(String nats) throws Exception {
		this(new NodeClient(nats));
	}

	BimWorksClient(NodeTransport transport) throws Exception {
		this(new NodeClient(transport));
	}

	BimWorksClient(NodeTransport transport, StreamManager streamManager) throws Exception {
		this(new NodeClient(transport, null, streamManager));
	}

	BimWorksClient(NodeTransport transport, LightContainerInterface lci) throws Exception {
		this(new NodeClient(transport, lci));
	}

	/**
	 * Closes the NodeClient that every sub API shares, not only this wrapper.
	 */
	public void close() throws InterruptedException {
		nodeClient.close();
	}

	public NodeClient getNodeClient() {
		return nodeClient;
	}

	/**
	 * generates a token for uploading a model.
	 * 
	 * @param modelId   generate a token using this identifier
	 * @param duration  duration time
	 * @param ifcFilePath file path of IFC file
	 * @return the return value
	 * @throws BimWorksException Exception
	 */
	public ObjectNode generateUploadToken(UUID modelId, Duration duration, Path ifcFilePath)
			throws BimWorksException {
		// Sends a synchronous request to the BimRepository project. It waits at most 10 seconds
		// and casts the output to ObjectNode.
		Request request = this.nodeClient.createRequest();
		request.setProject("BimRepository");
		request.setTaskName("GenerateUploadModelToTreeToken");

		ObjectNode input = request.createObject();
		input.put("node_uuid", modelId.toString());
		// getSeconds drops the sub-second part, e.g. Duration.ofMillis(1500) is sent as 1.
		input.put("expires_seconds", duration.getSeconds());
		// Only the last path element is sent, e.g. /data/a.ifc becomes "a.ifc".
		input.put("filename", ifcFilePath.getFileName().toString());

		// If the size cannot be read, "filesize" is left out and the request is still sent.
		try {
			long filesize = Files.size(ifcFilePath);
			input.put("filesize", filesize);
		} catch (IOException e) {
			e.printStackTrace();
		}
		input.put("contentType", "application/ifc");

		request.setInput(input);

		try {
			// An IOException gives null rather than an exception, so callers must handle a null
			// result. Execution errors become BimWorksException.
			Response resp = nodeClient.executeSync(request, 10, TimeUnit.SECONDS);
			return (ObjectNode) resp.getOutput();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (ExecuteException e) {
			throw new BimWorksException(e);
		}
	}

	/**
	 * uploads a model using a token
	 * @param ifcFilePath  ifc file path
	 * @param jsonData json data
	 * @return the return value
	 * @throws IOException              IOException
	 * @throws BimWorksException        BimWorksException
	 * @throws InterruptedException     InterruptedException
	 * @throws NodeAlreadyExistsException NodeAlreadyExistsException
	 * @throws StreamAlreadyRegisteredException
	 *                                  StreamAlreadyRegisteredException
	 */
	public UploadModelResponse uploadModelWithToken(Path ifcFilePath, ObjectNode jsonData)
			throws IOException, StreamAlreadyRegisteredException, NodeAlreadyExistsException, InterruptedException, BimWorksException {
		// jsonData must carry an "input" entry and a "task" entry, and "task" must be an object
		// node or the cast fails.
		Request request = nodeClient.createRequest();
		request.setInput(jsonData.get("input"));
		request.setTask((ObjectNode) jsonData.get("task"));
		// This request timeout matches the 4 hour await below.
		request.setTimeOut(4, TimeUnit.HOURS);
		// The file stream is registered and attached before the task is created, so the task is
		// built from a request that already carries it.
		request.attachStream(nodeClient.registerStream(com.google.common.io.Files.asByteSource(ifcFilePath.toFile())));
		ClientTask task = nodeClient.createAsyncTask(request);
		try {
			task.exec();
			return new UploadModelResponse((ObjectNode) task.await(4, TimeUnit.HOURS).getOutput());

		} catch (ExecuteException exc) {
			// error code 29 of DefaultErrorCode signals an already existing node
			if (exc.getErrorCode().name().equals("DefaultErrorCode")
					&& exc.getErrorCode().getCode() == 29) {
				// The server's user-safe message is passed on. Every other execution error is
				// wrapped in BimWorksException.
				throw new NodeAlreadyExistsException(exc.getUserSafeMessage());
			}

			throw new BimWorksException(exc);
		}

	}

	/**
	 * generate a download token
	 * 
	 * @param nodeId        node identifier
	 * @param tokenDuration duration time
	 * @return the return value
	 * @throws BimWorksException BimWorksException
	 */
	public ObjectNode generateDownloadToken(UUID nodeId, Duration tokenDuration) throws BimWorksException {
		Request request = this.nodeClient.createRequest();
		request.setProject("BimRepository");
		request.setTaskName("GenerateDownloadToken");

		ObjectNode input = request.createObject();
		input.put("node_uuid", nodeId.toString());
		input.put("expires_seconds", tokenDuration.getSeconds());

		request.setInput(input);

		try {
			Response resp = nodeClient.executeSync(request, 10, TimeUnit.SECONDS);
			return (ObjectNode) resp.getOutput();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (ExecuteException e) {
			throw new BimWorksException(e);
		}
	}

	/**
	 * generate a query token
	 * 
	 * @param models        Set of models
	 * @param query         BimQuery
	 * @param attributes attributes
	 * @param tokenDuration duration time
	 * @return the return value
	 * @throws BimWorksException BimWorksException
	 */
	public ObjectNode generateQueryToken(Set<UUID> models, BimQuery query, String[] attributes,
			Duration tokenDuration) throws BimWorksException {
		Request request = this.nodeClient.createRequest();
		request.setProject("BimRepository");
		request.setTaskName("GenerateQueryToken");

		ObjectNode input = request.createObject();
		input.put("type", "JSON");
		input.put("output", "RESPONSE");

		// models, query and attributes must be non-null, or building the input fails. Models
		// follow the set's iteration order, and an empty set is sent as an empty array.
		ArrayNode modelsArrayNode = Response.createArray();
		for (UUID modelId : models) {
			modelsArrayNode.add(modelId.toString());
		}
		input.set("models", modelsArrayNode);
		input.set("query", query.toJson());
		ArrayNode attributesArrayNode = Response.createArray();
		for (String attribute : attributes) {
			attributesArrayNode.add(attribute);
		}
		// The attribute names are sent under the key "paths".
		input.set("paths", attributesArrayNode);
		input.put("expires_seconds", tokenDuration.getSeconds());

		request.setInput(input);

		try {
			Response resp = nodeClient.executeSync(request, 10, TimeUnit.SECONDS);
			return (ObjectNode) resp.getOutput();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (ExecuteException e) {
			throw new BimWorksException(e);
		}
	}

	/**
	 * gets the application version of the node
	 * @return the return value
	 * @throws IOException      IOException
	 * @throws ExecuteException ExecuteException
	 */
	public String getApplicationVersion() throws IOException, ExecuteException {
		Request request = this.nodeClient.createRequest();
		request.setProject("BimRepository");
		request.setTaskName("GetApplicationVersion");
		// Errors are not wrapped here. The output must contain "version", or get returns null and
		// asText fails.
		Response resp = nodeClient.executeSync(request, 10, TimeUnit.SECONDS);
		return resp.getOutput().get("version").asText();

	}

	/**
	 * lists the models for display on gis map
	 * @return ArrayNode
	 * @throws BimWorksException BimWorksException
	 */
	public ArrayNode listModelsForGis() throws BimWorksException {
		// Only the task name is set here; no project is given. It waits at most 30 seconds, and an
		// interrupt gives null.
		Request request = this.nodeClient.createRequest();
		request.setTaskName("ListModelsForGis");

		ClientTask task = this.nodeClient.createAsyncTask(request);

		try {
			task.exec();
			Response response = task.await(30, TimeUnit.SECONDS);
			return response.getArrayOutput();
		} catch (ExecuteException e) {
			throw new BimWorksException(e);
		} catch (InterruptedException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 
	 * @return NodeClient
	 */
	public NodeClient getApi() {
		return this.nodeClient;
	}

	/**
	 * requests the last screenshot of a model; currently always returns null
	 * 
	 * @param modelId model identifier
	 * @return the return value
	 * @throws BimWorksException BimWorksException
	 */
	public String getLastScreenshotNew(UUID modelId) throws BimWorksException {
		Request request = this.nodeClient.createRequest();
		request.setTaskName("GetLastScreenshotNew");

		ArrayNode modelsArrayNode = Response.createArray();
		modelsArrayNode.add(modelId.toString());

		request.getObjectInput().set("models", modelsArrayNode);

		ClientTask task = this.nodeClient.createAsyncTask(request);

		try {
			task.exec();
			Response response = task.await(30, TimeUnit.SECONDS);
			boolean hasStreams = response.hasStreams();
			if (hasStreams) {
			}

			return null;
		} catch (ExecuteException e) {
			throw new BimWorksException(e);
		} catch (InterruptedException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * executes an asynchronous task
	 * @param request the request to execute
	 * @return the return value
	 * @throws BimWorksException BimWorksException
	 */
	public JsonNode executeAsyncTask(Request request) throws BimWorksException {
		// Waits at most 30 seconds. An interrupt becomes a BimWorksException with code INTERRUPTED
		// instead of a null result.
		ClientTask task = this.nodeClient.createAsyncTask(request);

		JsonNode outobject = null;
		try {
			task.exec();
			Response response = task.await(30, TimeUnit.SECONDS);
			outobject = response.getOutput();
		} catch (ExecuteException e) {
			throw new BimWorksException(e);
		} catch (InterruptedException e) {
			throw new BimWorksException(DefaultErrorCode.INTERRUPTED);
		}
		return outobject;
	}

	/**
	 * create a request
	 * @return Request
	 */
	public Request createRequest() {
		return this.nodeClient.createRequest();
	}

	/**
	 * create an asynchronous task
	 * @param request the request parameter
	 * @return ClientTask
	 */
	public ClientTask createAsyncTask(Request request) {
		return this.nodeClient.createAsyncTask(request);
	}

	/**
	 * registers a stream
	 * @param path the path parameter
	 * @return String
	 * @throws StreamAlreadyRegisteredException StreamAlreadyRegisteredException
	 */
	public String registerStream(Path path) throws StreamAlreadyRegisteredException {
		return this.nodeClient.registerStream(path);
	}

	/**
	 * registers a stream
	 * @param url the url parameter
	 * @param name name as a String
	 * @param contentType content type as a String
	 * @param size size of the stream
	 * @return String
	 * @throws MalformedURLException MalformedURLException
	 * @throws StreamAlreadyRegisteredException StreamAlreadyRegisteredException
	 */
	public String registerStream(String url, String name, String contentType, long size)
			throws MalformedURLException, StreamAlreadyRegisteredException {
		return this.nodeClient.registerStream(url, name, contentType, size);
	}

	/**
	 * registers a stream
	 * @param name name as a String
	 * @param length size of the stream
	 * @param contentType content type as a String
	 * @param source input stream
	 * @return String
	 * @throws StreamAlreadyRegisteredException StreamAlreadyRegisteredException
	 */
	public String registerStream(String name, long length, String contentType, InputStream source)
			throws StreamAlreadyRegisteredException {
		return this.nodeClient.registerStream(name, length, contentType, source);
	}

	/**
	 * set the authentication token
	 * @param token the authentication token
	 */
	public void setAuthToken(ObjectNode token) {
		nodeClient.setAuth(token);
		this.nodeClient.setAuth(token);
		// The connection is started with the same token after it is set as auth.
		this.nodeClient.connectAsync(token);
	}

	/**
	 * executes a task and returns an object
	 * 
	 * @param task task
	 * @return the return value
	 * @throws BimWorksException BimWorksException
	 */
	public ObjectNode executeForObject(Task task) throws BimWorksException {
		try {
			// The Task builds its own ClientTask against this client. It waits at most 30 seconds,
			// and an interrupt maps to INTERRUPTED.
			ClientTask ct = task.createAsyncTask(this);
			ct.exec();
			Response response = ct.await(30, TimeUnit.SECONDS);
			return response.getObjectOutput();
		} catch (ExecuteException e) {
			throw new BimWorksException(e);
		} catch (InterruptedException e) {
			throw new BimWorksException(DefaultErrorCode.INTERRUPTED);
		}
	}

	/**
	 * executes a task and returns a response
	 * 
	 * @param task task
	 * @return the return value
	 * @throws BimWorksException BimWorksException
	 */
	public Response executeForResponse(Task task) throws BimWorksException {
		try {
			// Returns the whole Response, so callers can reach more than the output, such as its
			// streams.
			ClientTask ct = task.createAsyncTask(this);
			ct.exec();
			Response response = ct.await(30, TimeUnit.SECONDS);
			return response;
		} catch (ExecuteException e) {
			throw new BimWorksException(e);
		} catch (InterruptedException e) {
			throw new BimWorksException(DefaultErrorCode.INTERRUPTED);
		}
	}

}
