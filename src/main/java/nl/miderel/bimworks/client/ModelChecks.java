/*
 * Groups the model check calls on top of a shared BimWorksClient. runChecks,
 * downloadCheckResultsAsBcf and getModelReport each build a task object, pass it to executeAsync
 * with that client and return the task itself to the caller. getModelCheckDefinitionSetByName
 * instead runs its task through executeForObject and returns the object output.
 */
package nl.miderel.bimworks.client;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Set;
import java.util.UUID;

public class ModelChecks extends SubApi {

	public ModelChecks(BimWorksClient bimWorksClient) {
		super(bimWorksClient);
	}
	
	public RunChecksTask runChecks(UUID modelCheckSet, Set<UUID> uuids, ObjectNode ifcObjectsToCheck) throws BimWorksException {
		RunChecksTask task = new RunChecksTask(modelCheckSet, uuids, ifcObjectsToCheck);
		task.executeAsync(getBimWorksClient());
		return task;
	}
	
	public ObjectNode getModelCheckDefinitionSetByName(GetModelCheckDefinitionSetByNameInput task) throws BimWorksException {
		return getBimWorksClient().executeForObject(task);
	}
	
	public DownloadCheckResultsAsBcfInput downloadCheckResultsAsBcf(UUID token) throws BimWorksException {
		DownloadCheckResultsAsBcfInput task = new DownloadCheckResultsAsBcfInput(getBimWorksClient(), token);
		task.executeAsync(getBimWorksClient());
		return task;
	}
	
	public GetModelReportTask getModelReport(Set<UUID> models) {
		GetModelReportTask task = new GetModelReportTask(models);
		task.executeAsync(getBimWorksClient());
		return task;
	}
	
}
