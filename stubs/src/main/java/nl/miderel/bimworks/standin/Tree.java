/*
 * Part of the stand-in for the BimWorks server (see StandInServer): not the real server.
 */
package nl.miderel.bimworks.standin;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import nl.garririo.backplane.appbase.library.DefaultErrorCode;
import nl.garririo.backplanepublic.common.ExecuteException;
import nl.garririo.backplanepublic.common.Response;

/** The model tree, in memory: folders and model nodes under the root "/", models with versions. */
class Tree {

	class Node {
		final UUID uuid = UUID.randomUUID();
		final String name;
		final boolean folder;
		final Node parent;
		final Map<String, Node> children = new LinkedHashMap<>();
		final List<Version> versions = new ArrayList<>();

		Node(Node parent, String name, boolean folder) {
			this.parent = parent;
			this.name = name;
			this.folder = folder;
			nodes.put(uuid, this);
		}

		String path() {
			return parent == null ? "/" : (parent.parent == null ? "" : parent.path()) + "/" + name;
		}

		Version latest() {
			return versions.isEmpty() ? null : versions.get(versions.size() - 1);
		}

		ObjectNode toJson() {
			ObjectNode json = Response.createObject();
			json.put("uuid", uuid.toString());
			json.put("name", name);
			json.put("path", path());
			json.put("folder", folder);
			if (parent != null) {
				json.put("parent_node_uuid", parent.uuid.toString());
			}
			ArrayNode list = json.putArray("versions");
			versions.forEach(v -> list.add(v.toJson()));
			return json;
		}
	}

	class Version {
		final UUID uuid = UUID.randomUUID();
		final Node node;
		final int number;
		final String filename;
		final String streamKey;
		final long size;
		final long created = System.currentTimeMillis();

		Version(Node node, String filename, String streamKey, long size) {
			this.node = node;
			this.number = node.versions.size() + 1;
			this.filename = filename;
			this.streamKey = streamKey;
			this.size = size;
			node.versions.add(this);
			versions.put(uuid, this);
		}

		ObjectNode toJson() {
			ObjectNode json = Response.createObject();
			json.put("uuid", uuid.toString());
			json.put("node_uuid", node.uuid.toString());
			json.put("version", number);
			json.put("filename", filename);
			json.put("filesize", size);
			json.put("created", created);
			return json;
		}
	}

	private final Map<UUID, Node> nodes = new ConcurrentHashMap<>();
	private final Map<UUID, Version> versions = new ConcurrentHashMap<>();
	final Node root = new Node(null, "", true);

	synchronized Node byPath(String path) {
		Node node = root;
		for (String part : path.split("/")) {
			if (!part.isEmpty() && node != null) {
				node = node.children.get(part);
			}
		}
		return node;
	}

	Node node(UUID uuid) throws ExecuteException {
		Node node = nodes.get(uuid);
		if (node == null) {
			throw new ExecuteException(DefaultErrorCode.OBJECT_NOT_FOUND);
		}
		return node;
	}

	Version version(UUID uuid) throws ExecuteException {
		Version version = versions.get(uuid);
		if (version == null) {
			throw new ExecuteException(DefaultErrorCode.OBJECT_NOT_FOUND);
		}
		return version;
	}

	/** A new child; a name already taken gives FILE_ALREADY_EXISTS. */
	synchronized Node create(Node parent, String name, boolean folder) throws ExecuteException {
		if (!parent.folder) {
			throw new ExecuteException(DefaultErrorCode.INVALID_FILENAME);
		}
		if (parent.children.containsKey(name)) {
			throw new ExecuteException(DefaultErrorCode.FILE_ALREADY_EXISTS);
		}
		Node node = new Node(parent, name, folder);
		parent.children.put(name, node);
		return node;
	}

	/** Removes the node and everything under it; returns how many nodes went. */
	synchronized int delete(Node node) {
		int count = 1;
		for (Node child : new ArrayList<>(node.children.values())) {
			count += delete(child);
		}
		node.parent.children.remove(node.name);
		nodes.remove(node.uuid);
		node.versions.forEach(v -> versions.remove(v.uuid));
		return count;
	}

	/** Every model node with at least one version. */
	List<Node> models() {
		List<Node> models = new ArrayList<>();
		for (Node node : nodes.values()) {
			if (!node.folder && node.latest() != null) {
				models.add(node);
			}
		}
		return models;
	}
}
