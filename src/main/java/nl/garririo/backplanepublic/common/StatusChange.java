/*
 * StatusChange is an update that carries a task's move from an old TaskStatus to a new one and
 * writes both under "status" and "oldStatus". The new status name doubles as the update's subtype.
 * A debug flag is written only when it is true.
 */
package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.UUID;

public class StatusChange extends JsonUpdate {
	private TaskStatus taskStatus;
	private TaskStatus oldStatus;
	private boolean debug;

	public StatusChange(UUID uuid, TaskStatus oldStatus, TaskStatus newStatus) {
		super(uuid);
		this.oldStatus = oldStatus;
		taskStatus = newStatus;
	}

	public StatusChange(byte[] bytes) {
		super(bytes);
	}

	@Override
	public void setData(ObjectNode node) {
		// Both keys must be present and hold TaskStatus constant names. An unknown name makes
		// valueOf throw IllegalArgumentException. The debug flag is not read back.
		this.taskStatus = TaskStatus.valueOf(node.get("status").asText());
		oldStatus = TaskStatus.valueOf(node.get("oldStatus").asText());
	}

	@Override
	public ResponseType getResponseType() {
		return ResponseType.STATUS_CHANGE;
	}

	@Override
	public ObjectNode toJson() {
		ObjectNode node = super.toJson();
		node.put("status", taskStatus.name());
		node.put("oldStatus", oldStatus.name());
		if (debug) {
			node.put("debug", true);
		}
		return node;
	}

	public TaskStatus getOldStatus() {
		return oldStatus;
	}

	public TaskStatus getStatus() {
		return taskStatus;
	}

	@Override
	public String toString() {
		return "Status change: " + oldStatus + " -> " + taskStatus;
	}

	@Override
	public String getSubType() {
		// The subtype is the new status's constant name, so updates can be told apart by the
		// status they reach.
		return taskStatus.name();
	}

	@Override
	public boolean isDebug() {
		return debug;
	}

	@Override
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

}
