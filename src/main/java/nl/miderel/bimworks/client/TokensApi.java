/*
 * Passes the given BimWorksClient on to SubApi and declares no members of its own.
 */
package nl.miderel.bimworks.client;

public class TokensApi extends SubApi {

	public TokensApi(BimWorksClient bimWorksClient) {
		super(bimWorksClient);
	}
}
