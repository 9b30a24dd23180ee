package nl.miderel.bimworks.client;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.UUID;

/**
 * The output of an upload: the uuid of the model's node ("node_uuid") and of the version the
 * upload created ("version_uuid").
 */
public class UploadModelResponse {
	private final UUID nodeUuid;
	private final UUID versionUuid;

	public UploadModelResponse(ObjectNode output) {
		this.nodeUuid = UUID.fromString(output.get("node_uuid").asText());
		this.versionUuid = UUID.fromString(output.get("version_uuid").asText());
	}

	public UUID getNodeUuid() {
		return nodeUuid;
	}

	public UUID getVersionUuid() {
		return versionUuid;
	}
}
