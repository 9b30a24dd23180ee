/*
 * Part of the stand-in for the BimWorks server (see StandInServer): not the real server.
 */
package nl.miderel.bimworks.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.google.common.io.ByteSource;

import java.io.InputStream;
import java.util.UUID;

import nl.garririo.backplane.appbase.library.DefaultErrorCode;
import nl.garririo.backplanepublic.common.ExecuteException;
import nl.garririo.backplanepublic.common.Response;
import nl.garririo.backplanepublic.common.StreamDescriptor;
import nl.garririo.backplanepublic.common.StreamMetaData;
import nl.garririo.backplanepublic.common.StreamNotFoundException;
import nl.garririo.backplanepublic.common.utils.HashingUtils;
import nl.miderel.bimworks.actions.BimWorksErrorCode;

/** Logins, the model tree, uploads and downloads, tokens and node information. */
class RepositoryTasks {

	private static final long LOGIN_SECONDS = 24 * 3600;

	private final StandInServer server;
	private final Tree tree;

	RepositoryTasks(StandInServer server) {
		this.server = server;
		this.tree = server.tree;
	}

	void register() {
		server.tasks.put("Login", this::login);
		server.tasks.put("LoginWithUsernamePassword", this::login);
		server.tasks.put("LoginWithApiToken", c -> answerAuth(c, c.grant("api").user));
		server.tasks.put("LoginWithToken", c -> answerAuth(c, server.auths.grant(c.text("token"), DefaultErrorCode.INVALID_LOGIN).user));
		server.tasks.put("GetApplicationVersion", c -> c.response.put("version", StandInServer.class.getPackage().getName() + " 1.0"));
		server.tasks.put("GetThisNodeInfo", this::nodeInfo);
		server.tasks.put("GetTaskProgress", this::taskProgress);
		server.tasks.put("GetNodeByPath", c -> {
			c.user();
			c.response.setOutput(byPath(c.text("path")).toJson());
		});
		server.tasks.put("GetNodeByUuid", c -> {
			c.user();
			c.response.setOutput(tree.node(uuid(c, "node_uuid")).toJson());
		});
		server.tasks.put("GetNodeByVersionUuid", c -> {
			c.user();
			c.response.setOutput(tree.version(uuid(c, "version_uuid")).node.toJson());
		});
		server.tasks.put("GetVersionByUuid", c -> {
			c.user();
			c.response.setOutput(tree.version(uuid(c, "version_uuid")).toJson());
		});
		server.tasks.put("CreateNode", c -> {
			c.user();
			c.response.setOutput(TextNode.valueOf(tree.create(tree.node(uuid(c, "parent_node_uuid")), c.text("name"), c.input().path("folder").asBoolean()).uuid.toString()));
		});
		server.tasks.put("CreateNodeIfNotExists", this::createNodeIfNotExists);
		server.tasks.put("NodeExists", c -> {
			c.user();
			c.response.setOutput(BooleanNode.valueOf(tree.byPath(c.text("path")) != null));
		});
		server.tasks.put("ListNodes", c -> {
			c.user();
			ArrayNode nodes = c.response.getObjectOutput().putArray("nodes");
			tree.node(uuid(c, "parent_node_uuid")).children.values().forEach(n -> nodes.add(n.toJson()));
		});
		server.tasks.put("DeleteNodeIfExists", c -> {
			c.user();
			Tree.Node node = tree.byPath(c.text("path"));
			c.response.setOutput(BooleanNode.valueOf(node != null && node != tree.root && tree.delete(node) > 0));
		});
		server.tasks.put("ClearNodeChildren", this::clearNodeChildren);
		server.tasks.put("UploadModelToTree", this::upload);
		server.tasks.put("GenerateUploadModelToTreeToken", this::uploadToken);
		server.tasks.put("GenerateDownloadToken", c -> c.signedTask("DownloadModel", copy(c.input(), "node_uuid")));
		server.tasks.put("DownloadModel", this::download);
		server.tasks.put("CreateApiToken", c -> {
			ObjectNode claims = Response.createObject().put("kind", "api").put("node_uuid", tree.node(uuid(c, "node_uuid")).uuid.toString());
			c.response.put("token", server.auths.issue(c.user(), 365L * 24 * 3600, claims));
		});
		server.tasks.put("CreateVersionsToken", c -> scopedAuth(c, "version_uuids"));
		server.tasks.put("CreateNodesToken", c -> scopedAuth(c, "node_uuids"));
		server.tasks.put("ListModelsForGis", c -> {
			c.user();
			ArrayNode models = Response.createArray();
			tree.models().forEach(n -> models.add(n.toJson()));
			c.response.setOutput(models);
		});
		server.tasks.put("GetLastScreenshotNew", c -> {
			c.user();
			for (JsonNode model : c.input().path("models")) {
				tree.node(UUID.fromString(model.asText()));
			}
		});
	}

	private void login(Call c) throws ExecuteException {
		if (!server.username.equals(c.text("username")) || !server.password.equals(c.text("password"))) {
			throw new ExecuteException(DefaultErrorCode.INVALID_LOGIN);
		}
		answerAuth(c, server.username);
	}

	private void answerAuth(Call c, String user) {
		c.response.getObjectOutput().set("auth", server.auths.auth(user, LOGIN_SECONDS, null));
	}

	private void nodeInfo(Call c) {
		ObjectNode output = c.response.getObjectOutput();
		output.put("name", "stand-in");
		output.put("port", server.getPort());
		ArrayNode tasks = output.putArray("tasks");
		server.tasks.keySet().stream().sorted().forEach(tasks::add);
	}

	private void taskProgress(Call c) throws ExecuteException {
		c.user();
		ObjectNode progress = server.progress.get(c.text("id"));
		if (progress != null) {
			c.response.setOutput(progress);
		}
	}

	/** Walks the path in "name" from the parent, creating each missing part: folders, the last as asked. */
	private void createNodeIfNotExists(Call c) throws ExecuteException {
		c.user();
		Tree.Node node = tree.node(uuid(c, "parent_node_uuid"));
		String[] parts = c.text("name").split("/");
		synchronized (tree) {
			for (int i = 0; i < parts.length; i++) {
				Tree.Node child = parts[i].isEmpty() ? node : node.children.get(parts[i]);
				node = child != null ? child : tree.create(node, parts[i], i < parts.length - 1 || c.input().path("folder").asBoolean());
			}
			c.response.setOutput(TextNode.valueOf(node.uuid.toString()));
		}
	}

	private void clearNodeChildren(Call c) throws ExecuteException {
		c.user();
		Tree.Node node = tree.node(uuid(c, "node_uuid"));
		int removed = 0;
		for (Tree.Node child : node.children.values().toArray(new Tree.Node[0])) {
			removed += tree.delete(child);
		}
		c.response.setOutput(IntNode.valueOf(removed));
	}

	/**
	 * Stores the attached stream as a new model under node_uuid, or as a new version when the
	 * name exists and options.force asks for it; a signed token in the input gives the target.
	 */
	private void upload(Call c) throws Exception {
		ObjectNode input = c.input();
		if (input.has("token")) {
			input = c.grant("UploadModelToTree").claims.with("input");
		} else {
			c.user();
		}
		Tree.Node parent = tree.node(UUID.fromString(input.path("node_uuid").asText()));
		String filename = input.path("filename").asText();
		c.progress("Receiving " + filename, 0);
		ByteSource bytes = c.attachedStream();
		String hash = input.path("hash").path("partial_sha256").asText(null);
		if (hash != null) {
			try (InputStream in = bytes.openStream()) {
				if (!hash.equals(HashingUtils.extractPartialSha256(in))) {
					throw new ExecuteException(BimWorksErrorCode.VALIDATION_EXCEPTION);
				}
			}
		}
		Tree.Version version;
		synchronized (tree) {
			Tree.Node node = parent.children.get(filename);
			if (node == null) {
				node = tree.create(parent, filename, false);
			} else if (!"NEW_VERSION".equals(input.path("options").path("force").asText())) {
				throw new ExecuteException(DefaultErrorCode.FILE_ALREADY_EXISTS);
			}
			version = tree.new Version(node, filename, c.request.getAttachedStreams().iterator().next(), bytes.size());
		}
		c.log("INFO", "Stored " + filename + " as version " + version.number);
		c.progress("Stored " + filename, 100);
		c.response.put("node_uuid", version.node.uuid.toString());
		c.response.put("version_uuid", version.uuid.toString());
	}

	private void uploadToken(Call c) throws ExecuteException {
		tree.node(uuid(c, "node_uuid"));
		c.signedTask("UploadModelToTree", copy(c.input(), "node_uuid", "filename", "filesize", "contentType"));
	}

	/** Attaches the latest version of the token's model as a stream. */
	private void download(Call c) throws Exception {
		Tree.Node node = tree.node(UUID.fromString(c.grant("DownloadModel").claims.path("input").path("node_uuid").asText()));
		Tree.Version version = node.latest();
		if (version == null) {
			throw new ExecuteException(BimWorksErrorCode.MODEL_FILE_NOT_FOUND);
		}
		try {
			ByteSource bytes = server.streamManager.getSource(version.streamKey);
			StreamDescriptor stream = server.streamManager.registerStream(bytes, new StreamMetaData(version.filename, "application/ifc"));
			c.response.addStream(stream);
			c.response.put("filename", version.filename);
		} catch (StreamNotFoundException e) {
			throw new ExecuteException(DefaultErrorCode.STREAM_NOT_FOUND, e);
		}
	}

	/** An auth limited to the given versions or nodes, accepted until it expires. */
	private void scopedAuth(Call c, String field) throws ExecuteException {
		ObjectNode claims = Response.createObject().put("kind", field);
		ArrayNode list = claims.putArray(field);
		for (JsonNode uuid : c.input().path(field)) {
			list.add(uuid.asText());
		}
		c.response.getObjectOutput().set("auth", server.auths.auth(c.user(), c.input().path("expires_seconds").asLong(), claims));
	}

	private Tree.Node byPath(String path) throws ExecuteException {
		Tree.Node node = tree.byPath(path);
		if (node == null) {
			throw new ExecuteException(DefaultErrorCode.OBJECT_NOT_FOUND);
		}
		return node;
	}

	private static UUID uuid(Call c, String field) throws ExecuteException {
		return UUID.fromString(c.text(field));
	}

	private static ObjectNode copy(ObjectNode input, String... fields) {
		ObjectNode copy = Response.createObject();
		for (String field : fields) {
			if (input.has(field)) {
				copy.set(field, input.get(field));
			}
		}
		return copy;
	}
}
