/*
 * Receives raw message bytes for a task, tagged with their response type.
 */
package nl.garririo.backplanepublic.common;

import java.util.UUID;

public interface AsyncCallback {

	void newData(UUID taskId, ResponseType type, byte [] message);

}
