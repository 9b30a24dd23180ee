/*
 * Adds no members of its own; the constructor only hands the given client on to SubApi.
 */
package nl.miderel.bimworks.client;

public class AuthApi extends SubApi {

	public AuthApi(BimWorksClient bimWorksClient) {
		super(bimWorksClient);
	}
}
