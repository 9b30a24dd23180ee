/*
 * Task that builds a GetModelCheckDefinitionSetByName request with the given name in its input;
 * ModelChecks runs it through executeForObject.
 */
package nl.miderel.bimworks.client;

import nl.garririo.backplanepublic.common.Request;

public class GetModelCheckDefinitionSetByNameInput extends Task {
	
	private String name;

	public GetModelCheckDefinitionSetByNameInput(String name) {
		this.name = name;
	}
	
	@Override
	public Request createRequest() {
		Request request = new Request();
		request.setTaskName("GetModelCheckDefinitionSetByName");
		request.getObjectInput().put("name", name);
		return request;
	}

}
