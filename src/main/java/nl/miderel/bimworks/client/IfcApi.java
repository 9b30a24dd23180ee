/*
 * Passes the given BimWorksClient on to SubApi and declares no members of its own.
 */
package nl.miderel.bimworks.client;

public class IfcApi extends SubApi {

	public IfcApi(BimWorksClient bimWorksClient) {
		super(bimWorksClient);
	}
}
