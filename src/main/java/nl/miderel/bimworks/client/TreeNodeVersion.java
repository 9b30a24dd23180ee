package nl.miderel.bimworks.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

/**
 * One uploaded version of a model node as the server sends it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TreeNodeVersion {
	private UUID uuid;
	@JsonProperty("node_uuid")
	private UUID nodeUuid;
	private String filename;
	private long filesize;

	public UUID getUuid() {
		return uuid;
	}

	public UUID getNodeUuid() {
		return nodeUuid;
	}

	public String getFilename() {
		return filename;
	}

	public long getFilesize() {
		return filesize;
	}
}
