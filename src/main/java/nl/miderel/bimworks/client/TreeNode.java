package nl.miderel.bimworks.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.UUID;

/**
 * A node of the repository tree as the server sends it: a folder or a model with its versions.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TreeNode {
	private UUID uuid;
	private String name;
	private boolean folder;
	@JsonProperty("parent_node_uuid")
	private UUID parentNodeUuid;
	private List<TreeNodeVersion> versions;

	public UUID getUuid() {
		return uuid;
	}

	public String getName() {
		return name;
	}

	public boolean isFolder() {
		return folder;
	}

	public UUID getParentNodeUuid() {
		return parentNodeUuid;
	}

	public List<TreeNodeVersion> getVersions() {
		return versions;
	}
}
