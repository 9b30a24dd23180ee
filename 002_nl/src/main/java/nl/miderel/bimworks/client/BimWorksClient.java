package nl.miderel.bimworks.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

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
 * Wraps a NodeClient. Each call builds a Request naming a server task, then runs it either with
 * executeSync or as an async task with a bounded await. ExecuteException is wrapped in
 * BimWorksException unless a method declares it.
 */
public class BimWorksClient implements AutoCloseable {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();


    static {
        // Registers every Jackson module found on the classpath with this mapper. Only getNode
        // converts through it; the UUID and version lookups use Response.OBJECT_MAPPER instead.
        OBJECT_MAPPER.findAndRegisterModules();
    }

    private NodeClient nodeClient;

    public BimWorksClient(String wsUrl) throws Exception {
        this.nodeClient = new NodeClient(wsUrl);
    }

	public BimWorksClient(NodeTransport nodeTransport) throws Exception {
		super();
        this.nodeClient = new NodeClient(nodeTransport);
    }

    public BimWorksClient(NodeTransport nodeTransport, StreamManager streamManager) throws Exception {
		super();
		// Passes no local node, only the stream manager.
		this.nodeClient = new NodeClient(nodeTransport, null, streamManager);
    }

    public BimWorksClient(NodeTransport nodeTransport, LightContainerInterface localNode) throws Exception {
        this.nodeClient = new NodeClient(nodeTransport, localNode);
    }

	@Override
	public void close() throws InterruptedException {
        nodeClient.close();
	}



    public NodeClient getNodeClient() {
        return nodeClient;
    }

    public ObjectNode loginWithUsernamePassword(String usernameOrEmail, String password) throws BimWorksException {
        try {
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
            Response response = nodeClient.executeSync(request, 10, TimeUnit.SECONDS);
            // Login counts as successful only if the output has an "auth" field. Any other output
            // throws, and the error node, when present, is added to the message.
            if (response.getOutput() != null && response.getOutput().has("auth")) {
                ObjectNode auth = (ObjectNode) response.getOutput().get("auth");
                // The auth is stored on the client first, then the transport connects with the
                // same auth.
                nodeClient.setAuth(auth);
                nodeClient.getNodeTransport().connectAsync(auth);
            } else {
                throw new BimWorksException("No auth in response to login call " + (response.getErrorNode() != null ? response.getErrorNode().toString() : "") + response);
            }
        } catch (IOException e) {
            e.printStackTrace();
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
            // The root node is looked up by path "/". UUID.fromString throws
            // IllegalArgumentException if the "uuid" text is not a valid UUID.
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
            // CreateNode returns the new node's UUID as plain text, not inside an object.
            return UUID.fromString(response.getOutput().asText());
        } catch (ExecuteException e) {
            throw new BimWorksException(e);
        }
    }

    public UploadModelResponse uploadModel(UUID parentNodeUuid, Path filePath) throws IOException, InterruptedException, BimWorksException, StreamAlreadyRegisteredException, NodeAlreadyExistsException {
        // Passing a null option leaves the "force" entry out of the request.
        return uploadModel(parentNodeUuid, filePath, null);
    }

    public UploadModelResponse uploadModel(UUID parentNodeUuid, Path filePath, UploadOption uploadOption) throws IOException, InterruptedException, BimWorksException, StreamAlreadyRegisteredException, NodeAlreadyExistsException {
        Request request = nodeClient.createRequest();
        request.setTaskName("UploadModelToTree");
        request.put("filename", filePath.getFileName().toString());
        request.put("filesize", Files.size(filePath));
        request.put("contentType", "application/ifc");
        request.put("node_uuid", parentNodeUuid.toString());
		ObjectNode options = Response.createObject();
		// The options object is always sent. When uploadOption is null it stays empty; otherwise
		// "force" holds the enum constant's name.
		if (uploadOption != null) {
			options.put("force", uploadOption.name());
		}
		request.set("options", options);
		ObjectNode hash = Response.createObject();
		request.set("hash", hash);

		// The partial SHA-256 is read through its own stream, and try-with-resources closes it
		// before the file is registered for upload below.
		try (InputStream in = Files.newInputStream(filePath)) {
			hash.put("partial_sha256", HashingUtils.extractPartialSha256(in));
		}

		// The request timeout and the await below are both 4 hours, so the client does not stop
		// waiting before the request's own limit.
		request.setTimeOut(4, TimeUnit.HOURS);
        request.attachStream(nodeClient.registerStream(filePath));
        ClientTask task = nodeClient.createAsyncTask(request);
        try {
            task.exec();
            Response response = task.await(4, TimeUnit.HOURS);
            return new UploadModelResponse(response.getObjectOutput());
        } catch (ExecuteException e) {
            // Only DefaultErrorCode code 29 becomes NodeAlreadyExistsException, carrying the
            // user-safe message. The match is by enum name and numeric code, so any other error
            // code, even one numbered 29, is wrapped in BimWorksException.
            if (e.getErrorCode().name().equals("DefaultErrorCode") && e.getErrorCode().getCode() == 29) {
                throw new NodeAlreadyExistsException(e.getUserSafeMessage());
            }
            throw new BimWorksException(e);
        }
    }

	/**
	 * This variant uploads a file held by a storage provider instead of a local path. It sends no
	 * hash and no options. The given length is used both as "filesize" and for the stream
	 * registration.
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

			// A response without object output is turned into an ExecuteException. That sends it
			// through the same catch as server errors, so it ends up as BimWorksException.
			if (response.getObjectOutput() != null) {
				return new UploadModelResponse(response.getObjectOutput());
			}
			else {
				throw new ExecuteException(CommonErrorCode.NO_OUTPUT_IN_RESPONSE);
			}
		} catch (ExecuteException e) {
			if (e.getErrorCode().name().equals("DefaultErrorCode") && e.getErrorCode().getCode() == 29) {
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
			// The output is read with asBoolean.
			boolean result = task.await(1, TimeUnit.MINUTES).getOutput().asBoolean();
			return result;
		} catch (ExecuteException e) {
			throw new BimWorksException(e);
		}
	}


	/**
	 * The root UUID is fetched first in a separate request with its own 30-second wait. The output
	 * is read as the int result.
	 */
	public int clearRepository() throws InterruptedException, BimWorksException {
		Request request = nodeClient.createRequest();
		request.setTaskName("ClearNodeChildren");
		request.put("node_uuid", getRootNodeUuid().toString());
		request.setTimeOut(10, TimeUnit.MINUTES);
		ClientTask task = nodeClient.createAsyncTask(request);
		try {
			task.exec();
			int result = task.await(1, TimeUnit.MINUTES).getOutput().asInt();
			return result;
		} catch (ExecuteException e) {
			throw new BimWorksException(e);
		}
	}
    /**
     * The set is copied into an array, so models are sent in the set's iteration order.
     */
    public ArrayNode query(BimQuery query, String[] paths, Set<UUID> modelUuids) throws BimWorksException, InterruptedException {
        return query(query, paths, modelUuids.toArray(new UUID[0]));
    }

    /**
     * With type JSON and output RESPONSE, the results come back inside the response and are
     * returned as its array output. Empty paths or models are sent as empty arrays.
     */
    public ArrayNode query(BimQuery query, String[] paths, UUID... modelUuids) throws BimWorksException, InterruptedException {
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
     * Takes the same query, paths and models as query(). The server returns a token object rather
     * than rows; the token can later be run with queryWithToken.
     */
    public ObjectNode queryDelegated(BimQuery query, String[] paths, Duration expires, UUID... modelUuids) throws BimWorksException, InterruptedException {
        Request request = nodeClient.createRequest();
        request.setTaskName("GenerateQueryToken");
        request.getObjectInput().set("query", query.toJson());
        // Duration.getSeconds drops the fraction of a second, so Duration.ofMillis(90500) is sent
        // as 90.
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
            // The ExecuteException catch must come before the general Exception catch. Any other
            // failure, such as convertValue rejecting the output, is rethrown unchecked.
            return OBJECT_MAPPER.convertValue(response.getObjectOutput(), TreeNode.class);
        } catch (ExecuteException e) {
            throw new BimWorksException(e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }



    /**
     * Project BimRepository, executed synchronously with a 10-second wait. The token covers one
     * file, identified by its name and current size.
     */
    public ObjectNode generateUploadToken(UUID nodeUuid, Duration expires, Path modelFile) throws BimWorksException {
        Request request = nodeClient.createRequest();
        request.setProject("BimRepository");
        request.setTaskName("GenerateUploadModelToTreeToken");
        ObjectNode input = request.createObject();
        input.put("node_uuid", nodeUuid.toString());
        input.put("expires_seconds", expires.getSeconds());
        input.put("filename", modelFile.getFileName().toString());
        try {
            input.put("filesize", Files.size(modelFile));
        } catch (IOException e) {
            e.printStackTrace();
        }
        input.put("contentType", "application/ifc");
        request.setInput(input);

        try {
            Response response = nodeClient.executeSync(request, 10, TimeUnit.SECONDS);
            return (ObjectNode) response.getOutput();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ExecuteException e) {
            throw new BimWorksException(e);
        }
        return null;
    }



    /**
     * The signed token supplies both the task definition and its input. This client only attaches
     * the file as a stream and waits up to 4 hours.
     */
    public UploadModelResponse uploadModelWithToken(Path modelFile, ObjectNode signedUploadToken) throws IOException, StreamAlreadyRegisteredException, NodeAlreadyExistsException, InterruptedException, BimWorksException {
        Request request = nodeClient.createRequest();
        // The task and input come from the token as given. No project or task name is set here.
        request.setInput(signedUploadToken.get("input"));
        request.setTask((ObjectNode) signedUploadToken.get("task"));

        request.setTimeOut(4, TimeUnit.HOURS);
        request.attachStream(nodeClient.registerStream(com.google.common.io.Files.asByteSource(modelFile.toFile())));
        ClientTask task = nodeClient.createAsyncTask(request);
        try {
            task.exec();
            Response response = task.await(4, TimeUnit.HOURS);
            return new UploadModelResponse((ObjectNode) response.getOutput());
        } catch (ExecuteException e) {
            if (e.getErrorCode().name().equals("DefaultErrorCode") && e.getErrorCode().getCode() == 29) {
                throw new NodeAlreadyExistsException(e.getUserSafeMessage());
            }
            throw new BimWorksException(e);
        }
    }

    /**
     * Auth is set on the client before the connection is opened with it.
     */
    public void auth(ObjectNode authNode) {
        nodeClient.setAuth(authNode);
        nodeClient.connectAsync(authNode);
    }

    /**
     * Returns the server output as-is. Expiry is sent in whole seconds.
     */
    public ObjectNode generateDownloadToken(UUID nodeUuid, Duration expires) throws BimWorksException {
        Request request = nodeClient.createRequest();
        request.setProject("BimRepository");
        request.setTaskName("GenerateDownloadToken");
        ObjectNode input = request.createObject();
        input.put("node_uuid", nodeUuid.toString());
        input.put("expires_seconds", expires.getSeconds());
        request.setInput(input);

        try {
            Response response = nodeClient.executeSync(request, 10, TimeUnit.SECONDS);
            return (ObjectNode) response.getOutput();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ExecuteException e) {
            throw new BimWorksException(e);
        }
        return null;
    }

    /**
     * Builds the same query fields as queryDelegated, but addresses project BimRepository and
     * waits synchronously for up to 10 seconds.
     */
    public ObjectNode generateQueryToken(Set<UUID> modelsUuide, BimQuery bimQuery, String[] paths, Duration expires) throws BimWorksException {
        Request request = nodeClient.createRequest();
        request.setProject("BimRepository");
        request.setTaskName("GenerateQueryToken");
        ObjectNode input = request.createObject();
        input.put("type", "JSON");
        input.put("output", "RESPONSE");
        ArrayNode models = Response.createArray();
        for (UUID modelUuid : modelsUuide) {
            models.add(modelUuid.toString());
        }
        input.set("models", models);
        input.set("query", bimQuery.toJson());
        ArrayNode pathsArray = Response.createArray();
        for (String path : paths) {
            pathsArray.add(path);
        }
        input.set("paths", pathsArray);
        input.put("expires_seconds", expires.getSeconds());
        request.setInput(input);

        try {
            Response response = nodeClient.executeSync(request, 10, TimeUnit.SECONDS);
            return (ObjectNode) response.getOutput();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ExecuteException e) {
            throw new BimWorksException(e);
        }
        return null;
    }


    public void downloadModelWithToken(ObjectNode downloadToken) {
    }

    /**
     * Throws ExecuteException and IOException directly instead of wrapping them.
     */
    public String getApplicationVersion() throws IOException, ExecuteException {
        Request request = nodeClient.createRequest();
        request.setProject("BimRepository");
        request.setTaskName("GetApplicationVersion");

        Response response = nodeClient.executeSync(request, 10, TimeUnit.SECONDS);
        return response.getOutput().asText();
    }

	/**
	 * A null set leaves that restriction out entirely. A non-null but empty set still turns the
	 * "only_..." flag on, with an empty list. Credentials are sent as enum constant names.
	 */
	public String createApiToken(UUID nodeUuid, String tokenName, Set<String> corsDomains, Set<String> whiteListedIps, Set<ApiTokenCredential> credentials) throws ExecuteException, InterruptedException {
		Request request = nodeClient.createRequest();
		request.setTaskName("CreateApiToken");
		request.getObjectInput().put("node_uuid", nodeUuid.toString());
		request.getObjectInput().put("name", tokenName);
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
		// The token string is read from the "token" field of the object output.
		return response.getObjectOutput().get("token").asText();
	}

    /**
     * Returns the raw object output; ExecuteException is not wrapped.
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
        // The token supplies the task and input. An interrupt is turned into a BimWorksException
        // that keeps only the message.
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
            task.await(30, TimeUnit.SECONDS);
        } catch (ExecuteException e) {
            throw new BimWorksException(e);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public TreeNode getRootNode() throws BimWorksException {
        return getNode("/");
    }

    public UUID createNodeIfNotExists(UUID parentNodeUuid, String nodePath, boolean isFolder) throws BimWorksException {
        Request request = nodeClient.createRequest();
        request.setTaskName("CreateNodeIfNotExists");
        // The "name" field carries nodePath as given.
        request.put("name", nodePath);
        request.put("parent_node_uuid", parentNodeUuid.toString());
        request.put("folder", isFolder);
        ClientTask task = nodeClient.createAsyncTask(request);
        try {
            task.exec();
            Response response = task.await(30, TimeUnit.SECONDS);
            // The output holds the node's UUID as text.
            return UUID.fromString(response.getOutput().asText());
        } catch (ExecuteException e) {
            throw new BimWorksException(e);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    public ArrayNode listModelsForGis() throws BimWorksException {
        Request request = nodeClient.createRequest();
        request.setTaskName("ListModelsForGis");
        ClientTask task = nodeClient.createAsyncTask(request);
        try {
            task.exec();
            return task.await(30, TimeUnit.SECONDS).getArrayOutput();
        } catch (ExecuteException e) {
            throw new BimWorksException(e);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    public NodeClient getApi() {
        return nodeClient;
    }

    /**
     * The model UUID is sent as a one-element "models" array.
     */
    public String getLastScreenshotNew(UUID modelUuid) throws BimWorksException {
        Request request = nodeClient.createRequest();
        request.setTaskName("GetLastScreenshotNew");
        ArrayNode models = Response.createArray();
        models.add(modelUuid.toString());
        request.getObjectInput().set("models", models);
        ClientTask task = nodeClient.createAsyncTask(request);
        try {
            task.exec();
            Response response = task.await(30, TimeUnit.SECONDS);
            if (response.hasStreams()) {

            }
        } catch (ExecuteException e) {
            throw new BimWorksException(e);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    public TreeNode getNodeByUuid(UUID nodeUuid) throws BimWorksException {
        Request request = nodeClient.createRequest();
        request.setTaskName("GetNodeByUuid");
        request.getObjectInput().put("node_uuid", nodeUuid.toString());
        ClientTask task = nodeClient.createAsyncTask(request);
        try {
            task.exec();
            Response response = task.await(30, TimeUnit.SECONDS);
            // Converted with Response.OBJECT_MAPPER, not this class's mapper.
            return Response.OBJECT_MAPPER.convertValue(response.getObjectOutput(), TreeNode.class);
        } catch (ExecuteException e) {
            throw new BimWorksException(e);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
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
            e.printStackTrace();
        }
        return null;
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
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only the "auth" object from the output is returned. The set's iteration order decides the
     * order of "version_uuids".
     */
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
            return (ObjectNode) response.getObjectOutput().get("auth");
        } catch (ExecuteException e) {
            throw new BimWorksException(e);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only the "auth" object from the output is returned. The set's iteration order decides the
     * order of "node_uuids".
     */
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
            return (ObjectNode) response.getObjectOutput().get("auth");
        } catch (ExecuteException e) {
            throw new BimWorksException(e);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }
}
