/*
 * Passes the given BimWorksClient on to SubApi and declares no members of its own.
 */
package nl.miderel.bimworks.client;

public class GisApi extends SubApi {

	public GisApi(BimWorksClient bimWorksClient) {
		super(bimWorksClient);
	}
}
