/*
 * Builds a RunChecks request with the check set uuid under "model_check_set", the model uuids as a
 * string array under "models" and the given object selection under "objects"; Task adds the
 * client's node details, sends it and awaits the response.
 */
package nl.miderel.bimworks.client;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Set;
import java.util.UUID;

import nl.garririo.backplanepublic.common.Request;
import nl.garririo.backplanepublic.common.Response;

/**
 * Runs the checks of a model check set on the given models, limited to the given IFC objects.
 */
public class RunChecksTask extends Task {
	private final UUID checkSet;
	private final Set<UUID> models;
	private final ObjectNode ifcObjectsToCheck;

	public RunChecksTask(UUID checkSet, Set<UUID> models, ObjectNode ifcObjectsToCheck) {
		this.checkSet = checkSet;
		this.models = models;
		this.ifcObjectsToCheck = ifcObjectsToCheck;
	}

	@Override
	public Request createRequest() {
		Request request = new Request();
		request.setTaskName("RunChecks");
		request.put("model_check_set", checkSet);
		ArrayNode modelsArray = Response.createArray();
		// The array follows the set's iteration order, so with a HashSet the order of "models" is
		// unspecified, and an empty set sends an empty array.
		for (UUID model : models) {
			modelsArray.add(model.toString());
		}
		request.set("models", modelsArray);
		request.set("objects", ifcObjectsToCheck);
		return request;
	}
}
