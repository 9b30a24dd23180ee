/*
 * RoutingRecord is an immutable value that describes one hop of an update: its response type and
 * subtype, the task, the source node and the target endpoint, together with the session it belongs
 * to. The class can serve as a map or set key. equals and hashCode compare the same five fields
 * and leave out the session.
 */
package nl.garririo.backplanepublic.common;

import java.util.UUID;

public class RoutingRecord {
	private final ResponseType responseType;
	private final String subType;
	private final UUID taskId;
	private final UUID sourceNodeUuid;
	private final EndPointId targetNodeId;
	private final Session session;

	/**
	 * The target parameter holds an EndPointId, not a UUID; getTargetNodeUuid returns it.
	 */
	public RoutingRecord(ResponseType responseType, String subType, UUID taskId, UUID sourceNodeUuid, EndPointId targetNodeUuid,
			Session session) {

		this.responseType = responseType;
		this.subType = subType;
		this.taskId = taskId;
		this.sourceNodeUuid = sourceNodeUuid;
		this.targetNodeId = targetNodeUuid;
		this.session = session;
	}

	public Session getSession() {
		return session;
	}

	public ResponseType getResponseType() {
		return responseType;
	}

	public String getSubType() {
		return subType;
	}

	public UUID getTaskId() {
		return taskId;
	}

	public UUID getSourceNodeUuid() {
		return sourceNodeUuid;
	}

	public EndPointId getTargetNodeUuid() {
		return targetNodeId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The session is left out here and in equals, so records that differ only in session count
		// as equal.
		result = prime * result + ((responseType == null) ? 0 : responseType.hashCode());
		result = prime * result + ((sourceNodeUuid == null) ? 0 : sourceNodeUuid.hashCode());
		result = prime * result + ((subType == null) ? 0 : subType.hashCode());
		result = prime * result + ((targetNodeId == null) ? 0 : targetNodeId.hashCode());
		result = prime * result + ((taskId == null) ? 0 : taskId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RoutingRecord other = (RoutingRecord) obj;
		if (responseType != other.responseType)
			return false;
		if (sourceNodeUuid == null) {
			if (other.sourceNodeUuid != null)
				return false;
		} else if (!sourceNodeUuid.equals(other.sourceNodeUuid))
			return false;
		if (subType == null) {
			if (other.subType != null)
				return false;
		} else if (!subType.equals(other.subType))
			return false;
		if (targetNodeId == null) {
			if (other.targetNodeId != null)
				return false;
		} else if (!targetNodeId.equals(other.targetNodeId))
			return false;
		if (taskId == null) {
			if (other.taskId != null)
				return false;
		} else if (!taskId.equals(other.taskId))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return responseType.name() + "." + subType + ": " + sourceNodeUuid + " -> " + targetNodeId;
	}

}
