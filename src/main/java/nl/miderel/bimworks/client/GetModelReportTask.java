/*
 * Builds a GetModelReport request that lists the given model uuids as strings under "models"; Task
 * then augments and sends it.
 */
package nl.miderel.bimworks.client;

import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.Set;
import java.util.UUID;

import nl.garririo.backplanepublic.common.Request;
import nl.garririo.backplanepublic.common.Response;

/**
 * Asks the server for the report of the given models.
 */
public class GetModelReportTask extends Task {
	private final Set<UUID> models;

	public GetModelReportTask(Set<UUID> models) {
		this.models = models;
	}

	@Override
	public Request createRequest() {
		Request request = new Request();
		request.setTaskName("GetModelReport");
		ArrayNode modelsArray = Response.createArray();
		// The array follows the set's iteration order, and an empty set gives an empty array.
		for (UUID model : models) {
			modelsArray.add(model.toString());
		}
		request.set("models", modelsArray);
		return request;
	}
}
