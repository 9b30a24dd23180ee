/*
 * Sub-API bound to a BimWorksClient through SubApi, with no members of its own.
 */
package nl.miderel.bimworks.client;

public class AdminApi extends SubApi {

	public AdminApi(BimWorksClient bimWorksClient) {
		super(bimWorksClient);
	}
}
