/*
 * Wraps a NodeClient so callers can drive a BimWorks server through named tasks. Most methods
 * follow one pattern: create a Request, set a task name (and in a few cases the project
 * BimRepository), put fields into its JSON input, and run it. A request runs either with
 * executeSync under a 10 second limit, or as an async ClientTask started with exec and then waited
 * on with await under a per-method limit. The output is returned raw or converted to a model
 * class. Most execution errors are wrapped in BimWorksException, though several methods let
 * ExecuteException or InterruptedException reach the caller. Authentication is stored on the one
 * shared NodeClient by setAuthToken, auth and loginWithApiToken, and every later request here goes
 * through that same NodeClient.
 */
package nl.miderel.bimworks.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import nl.garririo.backplane.appbase.library.DefaultErrorCode;
import nl.garririo.backplanepublic.client.NodeClient;
import nl.garririo.backplanepublic.common.ClientTask;
import nl.garririo.backplanepublic.common.CommonErrorCode;
import nl.garririo.backplanepublic.common.ExecuteException;
import nl.garririo.backplanepublic.common.LightContainerInterface;
import nl.garririo.backplanepublic.common.NodeClientException;
import nl.garririo.backplanepublic.common.NodeTransport;
import nl.garririo.backplanepublic.common.Request;
import nl.garririo.backplanepublic.common.Response;
import nl.garririo.backplanepublic.common.StreamAlreadyRegisteredException;
import nl.garririo.backplanepublic.common.StreamManager;
import nl.garririo.backplanepublic.common.utils.HashingUtils;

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
	 * Shared Jackson mapper. The static block below registers every module Jackson finds on the
	 * classpath through findAndRegisterModules. getNode uses this mapper to build a TreeNode,
	 * while the other lookups that convert output use Response.OBJECT_MAPPER instead.
	 */
	public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

	static {
		OBJECT_MAPPER.findAndRegisterModules();
	}

	/**
	 * The single connection behind every method in this class; close closes it.
	 */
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
	 * Each sub API is handed this client, so all of them reach the server through the same
	 * nodeClient. The other constructors differ only in how that NodeClient is built.
	 */
	public BimWorksClient(NodeClient nodeClient) {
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

	public BimWorksClient(String address) throws Exception {
		this(new NodeClient(address));
	}

	public BimWorksClient(NodeTransport transport) throws Exception {
		this(new NodeClient(transport));
	}

	public BimWorksClient(NodeTransport transport, StreamManager streamManager) throws Exception {
		// null is passed as the middle argument, so only the transport and the stream manager are
		// supplied.
		this(new NodeClient(transport, null, streamManager));
	}

	public BimWorksClient(NodeTransport transport, LightContainerInterface lci) throws Exception {
		this(new NodeClient(transport, lci));
	}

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
		// Runs synchronously in project BimRepository and waits at most 10 seconds for the token.
		Request request = this.nodeClient.createRequest();
		request.setProject("BimRepository");
		request.setTaskName("GenerateUploadModelToTreeToken");

		ObjectNode input = request.createObject();
		input.put("node_uuid", modelId.toString());
		// Duration.getSeconds drops any fraction of a second, so a duration of 90.5 seconds is
		// sent as 90.
		input.put("expires_seconds", duration.getSeconds());
		// Only the last path element is sent, for example model.ifc for the path
		// /data/in/model.ifc.
		input.put("filename", ifcFilePath.getFileName().toString());

		// If the size can't be read, the stack trace is printed and the request is still sent,
		// just without a filesize field.
		try {
			long filesize = Files.size(ifcFilePath);
			input.put("filesize", filesize);
		} catch (IOException e) {
			e.printStackTrace();
		}
		input.put("contentType", "application/ifc");

		request.setInput(input);

		try {
			// An IOException and execution errors become BimWorksException.
			Response resp = nodeClient.executeSync(request, 10, TimeUnit.SECONDS);
			// The output is cast to ObjectNode, so an output that is not a JSON object raises
			// ClassCastException.
			return (ObjectNode) resp.getOutput();
		} catch (IOException e) {
			e.printStackTrace();
			throw new BimWorksException(e.getMessage());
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
		// jsonData must carry an input field and an object task field. They become the request
		// input and the task, so no project or task name is set here.
		Request request = nodeClient.createRequest();
		request.setInput(jsonData.get("input"));
		request.setTask((ObjectNode) jsonData.get("task"));
		// The request timeout and the await below both allow four hours.
		request.setTimeOut(4, TimeUnit.HOURS);
		// The file is wrapped as a Guava ByteSource and registered with the NodeClient, and the
		// returned id is attached to the request. A StreamAlreadyRegisteredException from
		// registration goes to the caller unwrapped.
		request.attachStream(nodeClient.registerStream(com.google.common.io.Files.asByteSource(ifcFilePath.toFile())));
		ClientTask task = nodeClient.createAsyncTask(request);
		try {
			task.exec();
			return new UploadModelResponse((ObjectNode) task.await(4, TimeUnit.HOURS).getOutput());

		} catch (ExecuteException exc) {
			// error code 29 of DefaultErrorCode signals an already existing node
			if (exc.getErrorCode().name().equals("DefaultErrorCode")
					&& exc.getErrorCode().getCode() == DefaultErrorCode.FILE_ALREADY_EXISTS.getCode()) {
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
		// Same synchronous pattern as generateUploadToken: project BimRepository, a 10 second
		// limit, and the output cast to ObjectNode.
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
			throw new BimWorksException(e.getMessage());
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
		// Builds the same input as queryDelegated (type JSON, output RESPONSE, models, query,
		// paths and expires_seconds). It differs in sending that input in project BimRepository
		// and waiting synchronously for 10 seconds instead of one minute.
		Request request = this.nodeClient.createRequest();
		request.setProject("BimRepository");
		request.setTaskName("GenerateQueryToken");

		ObjectNode input = request.createObject();
		input.put("type", "JSON");
		input.put("output", "RESPONSE");

		ArrayNode modelsArrayNode = Response.createArray();
		// The set's iteration order decides the order of the models array, and an empty set gives
		// an empty array. A null set or a null attributes array throws NullPointerException before
		// anything is sent.
		for (UUID modelId : models) {
			modelsArrayNode.add(modelId.toString());
		}
		input.set("models", modelsArrayNode);
		input.set("query", query.toJson());
		ArrayNode attributesArrayNode = Response.createArray();
		for (String attribute : attributes) {
			attributesArrayNode.add(attribute);
		}
		input.set("paths", attributesArrayNode);
		input.put("expires_seconds", tokenDuration.getSeconds());

		request.setInput(input);

		try {
			Response resp = nodeClient.executeSync(request, 10, TimeUnit.SECONDS);
			return (ObjectNode) resp.getOutput();
		} catch (IOException e) {
			e.printStackTrace();
			throw new BimWorksException(e.getMessage());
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
		// IOException and ExecuteException are not wrapped here. If the output has no version
		// field, get returns null and asText throws NullPointerException.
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
		// interrupt becomes a BimWorksException with code INTERRUPTED.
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
			throw new BimWorksException(DefaultErrorCode.INTERRUPTED);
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

		// The single model id goes into the request's object input as a one-element models array.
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
			throw new BimWorksException(DefaultErrorCode.INTERRUPTED);
		}
	}

	/**
	 * executes an asynchronous task
	 * @param request the request to execute
	 * @return the return value
	 * @throws BimWorksException BimWorksException
	 */
	public JsonNode executeAsyncTask(Request request) throws BimWorksException {
		// Runs a request the caller built, waits up to 30 seconds and returns the raw output,
		// which may be any kind of JSON node.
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
		// createRequest and createAsyncTask pass straight through to the NodeClient. They let
		// callers build and run tasks that this class has no method for.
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
		// The arguments are passed on in a different order than declared: content type first, then
		// name, url and size.
		return this.nodeClient.registerStream(contentType, name, url, size);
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
		// The arguments are reordered here as well: content type, length, name, then the source
		// stream.
		return this.nodeClient.registerStream(contentType, length, name, source);
	}

	/**
	 * set the authentication token
	 * @param token the authentication token
	 */
	public void setAuthToken(ObjectNode token) {
		// The token is stored on the NodeClient first, and then a connection using it is opened
		// asynchronously; auth does the same two steps.
		this.nodeClient.setAuth(token);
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
			// The task builds its own ClientTask from this client. The wait is 30 seconds and the
			// output is read as an object.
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
			// Returns the whole Response rather than only its output, so callers can also inspect
			// its streams or errors.
			ClientTask ct = task.createAsyncTask(this);
			ct.exec();
			return ct.await(30, TimeUnit.SECONDS);
		} catch (ExecuteException e) {
			throw new BimWorksException(e);
		} catch (InterruptedException e) {
			throw new BimWorksException(DefaultErrorCode.INTERRUPTED);
		}
	}

    public ObjectNode loginWithUsernamePassword(String usernameOrEmail, String password) throws BimWorksException {
        try {
            // Delegates to the NodeClient's app login and wraps any NodeClientException; this
            // method does not call setAuth itself.
            return nodeClient.loginApp(usernameOrEmail, password);
        } catch (NodeClientException e) {
            throw new BimWorksException(e);
        }
    }

    public void loginWithApiToken(String apiToken) throws BimWorksException {
        Request request = nodeClient.createRequest();
        request.setProject("BimRepository");
        request.setTaskName("LoginWithApiToken");
        ObjectNode input = request.createObject();
        input.put("token", apiToken);
        request.setInput(input);

        try {
            // The call counts as a login only if the output exists and has an auth field.
            // Otherwise the thrown message includes the error node, when there is one, followed by
            // the response itself.
            Response response = nodeClient.executeSync(request, 10, TimeUnit.SECONDS);
            if (response.getOutput() != null && response.getOutput().has("auth")) {
                ObjectNode auth = (ObjectNode) response.getOutput().get("auth");
                nodeClient.setAuth(auth);
                // Here the connection is opened through the transport, whereas setAuthToken and
                // auth call connectAsync on the NodeClient.
                nodeClient.getNodeTransport().connectAsync(auth);
            } else {
                throw new BimWorksException("No auth in response to login call " + (response.getErrorNode() != null ? response.getErrorNode().toString() : "") + response);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new BimWorksException(e.getMessage());
        } catch (ExecuteException e) {
            throw new BimWorksException(e);
        }
    }

    public UUID getRootNodeUuid() throws InterruptedException, BimWorksException {
        Request request = nodeClient.createRequest();
        request.setTaskName("GetNodeByPath");
        request.put("path", "/");
        ClientTask task = nodeClient.createAsyncTask(request);
        try {
            task.exec();
            // The uuid text of the output is parsed. A missing field gives NullPointerException
            // and malformed text gives IllegalArgumentException, and neither is wrapped; an
            // interrupt during the 30 second wait also reaches the caller.
            return UUID.fromString(task.await(30, TimeUnit.SECONDS).getOutput().get("uuid").asText());
        } catch (ExecuteException e) {
            throw new BimWorksException(e);
        }
    }

    public UUID createNode(UUID parentNodeUuid, String nodeName, boolean isFolder) throws BimWorksException, InterruptedException {
        Request request = nodeClient.createRequest();
        request.setTaskName("CreateNode");
        request.put("parent_node_uuid", parentNodeUuid.toString());
        request.put("name", nodeName);
        request.put("folder", isFolder);
        ClientTask task = nodeClient.createAsyncTask(request);
        try {
            task.exec();
            Response response = task.await(30, TimeUnit.SECONDS);
            // The output must be the new node's UUID as plain text, otherwise UUID.fromString
            // throws IllegalArgumentException.
            return UUID.fromString(response.getOutput().asText());
        } catch (ExecuteException e) {
            throw new BimWorksException(e);
        }
    }

    public UploadModelResponse uploadModel(UUID parentNodeUuid, Path filePath) throws IOException, InterruptedException, BimWorksException, StreamAlreadyRegisteredException, NodeAlreadyExistsException {
        // Passes a null option, so the options object is sent empty.
        return uploadModel(parentNodeUuid, filePath, null);
    }

    public UploadModelResponse uploadModel(UUID parentNodeUuid, Path filePath, UploadOption uploadOption) throws IOException, InterruptedException, BimWorksException, StreamAlreadyRegisteredException, NodeAlreadyExistsException {
        // Sends the file name, size, a partial SHA-256 and the parent node, attaches the file as a
        // stream, and waits up to four hours for the upload result.
        Request request = nodeClient.createRequest();
        request.setTaskName("UploadModelToTree");
        request.put("filename", filePath.getFileName().toString());
        // Files.size throws IOException for a missing file, before any stream is opened or
        // registered.
        request.put("filesize", Files.size(filePath));
        request.put("contentType", "application/ifc");
        request.put("node_uuid", parentNodeUuid.toString());
		// options is always present in the input. With an option it holds force set to the enum
		// constant's name; without one it stays empty.
		ObjectNode options = Response.createObject();
		if (uploadOption != null) {
			options.put("force", uploadOption.name());
		}
		request.set("options", options);
		ObjectNode hash = Response.createObject();
		request.set("hash", hash);

		// A separate stream is opened only for hashing and is closed by try-with-resources before
		// the file is registered. The upload therefore reads the file again from its start.
		try (InputStream in = Files.newInputStream(filePath)) {
			hash.put("partial_sha256", HashingUtils.extractPartialSha256(in));
		}

		request.setTimeOut(4, TimeUnit.HOURS);
        request.attachStream(nodeClient.registerStream(filePath));
        ClientTask task = nodeClient.createAsyncTask(request);
        try {
            task.exec();
            Response response = task.await(4, TimeUnit.HOURS);
            return new UploadModelResponse(response.getObjectOutput());
        } catch (ExecuteException e) {
            // Same error mapping as uploadModelWithToken: only a matching FILE_ALREADY_EXISTS code
            // becomes NodeAlreadyExistsException.
            if (e.getErrorCode().name().equals("DefaultErrorCode") && e.getErrorCode().getCode() == DefaultErrorCode.FILE_ALREADY_EXISTS.getCode()) {
                throw new NodeAlreadyExistsException(e.getUserSafeMessage());
            }
            throw new BimWorksException(e);
        }
    }

	/**
	 * Variant for a file held by a storage provider: the stream is registered by provider and id,
	 * and no hash or options are sent.
	 */
	public UploadModelResponse uploadModel(UUID parentNodeUuid, String filename, String storageProvider, String storageId, long length) throws IOException, InterruptedException, BimWorksException, StreamAlreadyRegisteredException, NodeAlreadyExistsException {
		Request request = nodeClient.createRequest();
		request.setTaskName("UploadModelToTree");
		request.put("filename", filename);
		request.put("filesize", length);
		request.put("contentType", "application/ifc");
		request.put("node_uuid", parentNodeUuid.toString());
		request.setTimeOut(4, TimeUnit.HOURS);

		request.attachStream(nodeClient.registerStream(filename, storageProvider, storageId, length));
		ClientTask task = nodeClient.createAsyncTask(request);
		try {
			task.exec();
			Response response = task.await(4, TimeUnit.HOURS);

			if (response.getObjectOutput() != null) {
				return new UploadModelResponse(response.getObjectOutput());
			}
			else {
				// A missing object output is raised as NO_OUTPUT_IN_RESPONSE inside the try, so
				// the catch below handles it like an error from the server.
				throw new ExecuteException(CommonErrorCode.NO_OUTPUT_IN_RESPONSE);
			}
		} catch (ExecuteException e) {
			if (e.getErrorCode().name().equals("DefaultErrorCode") && e.getErrorCode().getCode() == DefaultErrorCode.FILE_ALREADY_EXISTS.getCode()) {
				throw new NodeAlreadyExistsException(e.getUserSafeMessage());
			}
			throw new BimWorksException(e);
		}
	}


	public boolean exists(String path) throws InterruptedException, BimWorksException {
		Request request = nodeClient.createRequest();
		request.setTaskName("NodeExists");
		request.put("path", path);
		request.setTimeOut(1, TimeUnit.MINUTES);
		ClientTask task = nodeClient.createAsyncTask(request);
		try {
			task.exec();
			// The request timeout and the await both allow one minute, and the output is read with
			// asBoolean.
			return task.await(1, TimeUnit.MINUTES).getOutput().asBoolean();
		} catch (ExecuteException e) {
			throw new BimWorksException(e);
		}
	}


	public int clearRepository() throws InterruptedException, BimWorksException {
		Request request = nodeClient.createRequest();
		request.setTaskName("ClearNodeChildren");
		// The root's UUID is fetched first by a separate call with a 30 second limit, so a failure
		// there stops before any clearing starts. The clear itself then has 10 minutes, and its
		// output is read as an int.
		request.put("node_uuid", getRootNodeUuid().toString());
		request.setTimeOut(10, TimeUnit.MINUTES);
		ClientTask task = nodeClient.createAsyncTask(request);
		try {
			task.exec();
			return task.await(10, TimeUnit.MINUTES).getOutput().asInt();
		} catch (ExecuteException e) {
			throw new BimWorksException(e);
		}
	}
    public ArrayNode query(BimQuery query, String[] paths, Set<UUID> modelUuids) throws BimWorksException, InterruptedException {
        // Copies the set into an array and calls the varargs form, so both forms send the same
        // request.
        return query(query, paths, modelUuids.toArray(new UUID[0]));
    }

    public ArrayNode query(BimQuery query, String[] paths, UUID... modelUuids) throws BimWorksException, InterruptedException {
        // Sends a TableExport request with the query, the attribute paths and the model ids as
        // arrays. It waits up to one minute and returns the array output.
        Request request = nodeClient.createRequest();
        request.setTaskName("TableExport");
        request.put("type", "JSON");
        request.put("output", "RESPONSE");
        request.getObjectInput().set("query", query.toJson());

        ArrayNode pathsArray = Response.createArray();
        for (String path : paths) {
            pathsArray.add(path);
        }
        request.getObjectInput().set("paths", pathsArray);

        ArrayNode modelsArray = Response.createArray();
        for (UUID modelUuid : modelUuids) {
            modelsArray.add(modelUuid.toString());
        }
        request.getObjectInput().set("models", modelsArray);

        request.setTimeOut(1, TimeUnit.MINUTES);
        ClientTask task = nodeClient.createAsyncTask(request);
        try {
            task.exec();
            Response response = task.await(1, TimeUnit.MINUTES);
            return response.getArrayOutput();
        } catch (ExecuteException e) {
            throw new BimWorksException(e);
        }
    }

    /**
     * Asks for a query token with the same fields as generateQueryToken, but sets no project and
     * waits one minute. It returns the token object from the output without running the query.
     */
    public ObjectNode queryDelegated(BimQuery query, String[] paths, Duration expires, UUID... modelUuids) throws BimWorksException, InterruptedException {
        Request request = nodeClient.createRequest();
        request.setTaskName("GenerateQueryToken");
        request.getObjectInput().set("query", query.toJson());
        request.getObjectInput().put("expires_seconds", expires.getSeconds());
        request.getObjectInput().put("type", "JSON");
        request.getObjectInput().put("output", "RESPONSE");
        ArrayNode pathsArray = Response.createArray();
        for (String path : paths) {
            pathsArray.add(path);
        }
        request.getObjectInput().set("paths", pathsArray);

        ArrayNode modelsArray = Response.createArray();
        for (UUID modelUuid : modelUuids) {
            modelsArray.add(modelUuid.toString());
        }
        request.getObjectInput().set("models", modelsArray);

        request.setTimeOut(1, TimeUnit.MINUTES);
        ClientTask task = nodeClient.createAsyncTask(request);
        try {
            task.exec();
            Response response = task.await(1, TimeUnit.MINUTES);
            return response.getObjectOutput();
        } catch (ExecuteException e) {
            throw new BimWorksException(e);
        }
    }

    public TreeNode getNode(String path) throws BimWorksException {
        Request request = nodeClient.createRequest();
        request.setTaskName("GetNodeByPath");
        request.getObjectInput().put("path", path);
        request.setTimeOut(1, TimeUnit.MINUTES);
        ClientTask task = nodeClient.createAsyncTask(request);
        try {
            task.exec();
            Response response = task.await(1, TimeUnit.MINUTES);
            // The object output is mapped to TreeNode with this class's mapper. Any other
            // exception, such as an interrupt during the wait or a mapping failure, is rethrown
            // unchecked as RuntimeException.
            return OBJECT_MAPPER.convertValue(response.getObjectOutput(), TreeNode.class);
        } catch (ExecuteException e) {
            throw new BimWorksException(e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void auth(ObjectNode authNode) {
        // Same two steps as setAuthToken: the token is stored, then an asynchronous connection is
        // opened with it.
        nodeClient.setAuth(authNode);
        nodeClient.connectAsync(authNode);
    }

    /**
     * Runs the token's task and input, as queryWithToken does, then copies the model, the stream
     * attached to the response, to out and returns when it is complete. out is not closed.
     */
    public void downloadModelWithToken(ObjectNode downloadToken, OutputStream out) throws BimWorksException {
        Request request = nodeClient.createRequest();
        request.setInput(downloadToken.get("input"));
        request.setTask((ObjectNode) downloadToken.get("task"));

        request.setTimeOut(4, TimeUnit.HOURS);
        ClientTask task = nodeClient.createAsyncTask(request);
        try {
            task.exec();
            Response response = task.await(4, TimeUnit.HOURS);
            // A response with no attached stream is raised as NO_OUTPUT_IN_RESPONSE and then
            // wrapped by the catch below.
            if (!response.hasStreams()) {
                throw new ExecuteException(CommonErrorCode.NO_OUTPUT_IN_RESPONSE);
            }
            // Only the first attached stream is copied, and get blocks until getStream finishes. A
            // failed copy arrives as ExecutionException, and its message becomes the
            // BimWorksException.
            nodeClient.getStream(response.getAttachedStreams().iterator().next(), out).get();
        } catch (ExecuteException e) {
            throw new BimWorksException(e);
        } catch (InterruptedException | ExecutionException e) {
            throw new BimWorksException(e.getMessage());
        }
    }

	public String createApiToken(UUID nodeUuid, String tokenName, Set<String> corsDomains, Set<String> whiteListedIps, Set<ApiTokenCredential> credentials) throws ExecuteException, InterruptedException {
		// Execution errors and interrupts are not wrapped here; they reach the caller as
		// ExecuteException and InterruptedException.
		Request request = nodeClient.createRequest();
		request.setTaskName("CreateApiToken");
		request.getObjectInput().put("node_uuid", nodeUuid.toString());
		request.getObjectInput().put("name", tokenName);
        // A non-null set adds its array and, for CORS domains and IP addresses, turns on the
        // matching only_ flag. An empty set still turns the flag on with an empty list, while null
        // leaves both fields out; credentials are sent by enum constant name.
        if (corsDomains != null) {
            request.put("only_cors_enabled_addresses", true);
            ArrayNode domains = Response.createArray();
            for (String domain : corsDomains) {
                domains.add(domain);
            }
            request.set("cors_enabled_domains", domains);
        }
        if (whiteListedIps != null) {
            request.put("only_white_listed_ip_addresses", true);
            ArrayNode ipAddresses = Response.createArray();
            for (String ipAddress : whiteListedIps) {
                ipAddresses.add(ipAddress);
            }
            request.set("white_listed_ip_addresses", ipAddresses);
        }
        if (credentials != null) {
            ArrayNode credentialsArray = Response.createArray();
            for (ApiTokenCredential credential : credentials) {
                credentialsArray.add(credential.name());
            }
            request.set("credentials", credentialsArray);
        }
		request.setTimeOut(1, TimeUnit.MINUTES);
		ClientTask task = nodeClient.createAsyncTask(request);
		task.exec();
		Response response = task.await(1, TimeUnit.MINUTES);
		// The token text is read from the token field of the object output.
		return response.getObjectOutput().get("token").asText();
	}

    /**
     * Returns the raw object output for the parent node, with errors and interrupts passed on
     * unwrapped.
     */
    public ObjectNode listNodes(UUID parentNodeUuid) throws InterruptedException, ExecuteException {
        Request request = nodeClient.createRequest();
        request.setTaskName("ListNodes");
        request.getObjectInput().put("parent_node_uuid", parentNodeUuid.toString());
        request.setTimeOut(1, TimeUnit.MINUTES);
        ClientTask task = nodeClient.createAsyncTask(request);
        task.exec();
        Response response = task.await(1, TimeUnit.MINUTES);
        return response.getObjectOutput();
    }

    public ArrayNode queryWithToken(ObjectNode queryToken) throws BimWorksException {
        Request request = nodeClient.createRequest();
        // The token's input and task are copied into a fresh request, so the token alone decides
        // which task runs and with what input.
        request.setInput(queryToken.get("input"));
        request.setTask((ObjectNode) queryToken.get("task"));

        request.setTimeOut(4, TimeUnit.HOURS);
        ClientTask task = nodeClient.createAsyncTask(request);
        try {
            task.exec();
            Response response = task.await(4, TimeUnit.HOURS);
            return response.getArrayOutput();
        } catch (ExecuteException e) {
            throw new BimWorksException(e);
        } catch (InterruptedException e) {
            // An interrupt here keeps only its message, unlike the INTERRUPTED error code used by
            // the 30 second methods.
            throw new BimWorksException(e.getMessage());
        }
    }

    public void deleteNodeIfExists(String fullPath) throws BimWorksException {
        Request request = nodeClient.createRequest();
        request.setTaskName("DeleteNodeIfExists");
        request.put("path", fullPath);

        ClientTask task = nodeClient.createAsyncTask(request);
        try {
            task.exec();
            // The output is ignored; only completion of the task within 30 seconds matters.
            task.await(30, TimeUnit.SECONDS);
        } catch (ExecuteException e) {
            throw new BimWorksException(e);
        } catch (InterruptedException e) {
            throw new BimWorksException(DefaultErrorCode.INTERRUPTED);
        }
    }

    public TreeNode getRootNode() throws BimWorksException {
        return getNode("/");
    }

    public UUID createNodeIfNotExists(UUID parentNodeUuid, String nodePath, boolean isFolder) throws BimWorksException {
        Request request = nodeClient.createRequest();
        request.setTaskName("CreateNodeIfNotExists");
        // The nodePath argument is sent in the name field, and the output is parsed as the node's
        // UUID.
        request.put("name", nodePath);
        request.put("parent_node_uuid", parentNodeUuid.toString());
        request.put("folder", isFolder);
        ClientTask task = nodeClient.createAsyncTask(request);
        try {
            task.exec();
            Response response = task.await(30, TimeUnit.SECONDS);
            return UUID.fromString(response.getOutput().asText());
        } catch (ExecuteException e) {
            throw new BimWorksException(e);
        } catch (InterruptedException e) {
            throw new BimWorksException(DefaultErrorCode.INTERRUPTED);
        }
    }

    public TreeNode getNodeByUuid(UUID nodeUuid) throws BimWorksException {
        Request request = nodeClient.createRequest();
        request.setTaskName("GetNodeByUuid");
        request.getObjectInput().put("node_uuid", nodeUuid.toString());
        ClientTask task = nodeClient.createAsyncTask(request);
        try {
            task.exec();
            Response response = task.await(30, TimeUnit.SECONDS);
            // Unlike getNode, this uses Response.OBJECT_MAPPER, and a mapping failure is not
            // caught, so it reaches the caller as an unchecked exception.
            return Response.OBJECT_MAPPER.convertValue(response.getObjectOutput(), TreeNode.class);
        } catch (ExecuteException e) {
            throw new BimWorksException(e);
        } catch (InterruptedException e) {
            throw new BimWorksException(DefaultErrorCode.INTERRUPTED);
        }
    }

    public TreeNodeVersion getNodeVersionByUuid(UUID versionUuid) throws BimWorksException {
        Request request = nodeClient.createRequest();
        request.setTaskName("GetVersionByUuid");
        request.getObjectInput().put("version_uuid", versionUuid.toString());
        ClientTask task = nodeClient.createAsyncTask(request);
        try {
            task.exec();
            Response response = task.await(30, TimeUnit.SECONDS);
            return Response.OBJECT_MAPPER.convertValue(response.getObjectOutput(), TreeNodeVersion.class);
        } catch (ExecuteException e) {
            throw new BimWorksException(e);
        } catch (InterruptedException e) {
            throw new BimWorksException(DefaultErrorCode.INTERRUPTED);
        }
    }

    public TreeNode getNodeByVersionUuid(UUID versionUuid) throws BimWorksException {
        Request request = nodeClient.createRequest();
        request.setTaskName("GetNodeByVersionUuid");
        request.getObjectInput().put("version_uuid", versionUuid.toString());
        ClientTask task = nodeClient.createAsyncTask(request);
        try {
            task.exec();
            Response response = task.await(30, TimeUnit.SECONDS);
            return Response.OBJECT_MAPPER.convertValue(response.getObjectOutput(), TreeNode.class);
        } catch (ExecuteException e) {
            throw new BimWorksException(e);
        } catch (InterruptedException e) {
            throw new BimWorksException(DefaultErrorCode.INTERRUPTED);
        }
    }

    public ObjectNode createVersionsToken(Set<UUID> versionUuids, Duration expires) throws BimWorksException {
        Request request = nodeClient.createRequest();
        request.setTaskName("CreateVersionsToken");
        ArrayNode versions = Response.createArray();
        for (UUID versionUuid : versionUuids) {
            versions.add(versionUuid.toString());
        }
        request.getObjectInput().put("expires_seconds", expires.getSeconds());
        request.getObjectInput().set("version_uuids", versions);
        ClientTask task = nodeClient.createAsyncTask(request);
        try {
            task.exec();
            Response response = task.await(30, TimeUnit.SECONDS);
            // Only the auth field of the output is returned; if the output has no such field, the
            // result is null.
            return (ObjectNode) response.getObjectOutput().get("auth");
        } catch (ExecuteException e) {
            throw new BimWorksException(e);
        } catch (InterruptedException e) {
            throw new BimWorksException(DefaultErrorCode.INTERRUPTED);
        }
    }

    public ObjectNode createNodesToken(Set<UUID> nodeUuids, Duration duration) throws BimWorksException {
        Request request = nodeClient.createRequest();
        request.setTaskName("CreateNodesToken");
        ArrayNode nodes = Response.createArray();
        for (UUID nodeUuid : nodeUuids) {
            nodes.add(nodeUuid.toString());
        }
        request.getObjectInput().put("expires_seconds", duration.getSeconds());
        request.getObjectInput().set("node_uuids", nodes);
        ClientTask task = nodeClient.createAsyncTask(request);
        try {
            task.exec();
            Response response = task.await(30, TimeUnit.SECONDS);
            // Same as createVersionsToken, but the ids are sent as node_uuids.
            return (ObjectNode) response.getObjectOutput().get("auth");
        } catch (ExecuteException e) {
            throw new BimWorksException(e);
        } catch (InterruptedException e) {
            throw new BimWorksException(DefaultErrorCode.INTERRUPTED);
        }
    }
}
