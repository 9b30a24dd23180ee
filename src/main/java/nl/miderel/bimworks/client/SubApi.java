/*
 * Base for sub APIs: keeps the BimWorksClient that subclasses send their calls through.
 */
package nl.miderel.bimworks.client;

public class SubApi {
	
	private BimWorksClient bimWorksClient;

	public SubApi(BimWorksClient bimWorksClient) {
		this.bimWorksClient = bimWorksClient;
	}
	
	public BimWorksClient getBimWorksClient() {
		return bimWorksClient;
	}
}
