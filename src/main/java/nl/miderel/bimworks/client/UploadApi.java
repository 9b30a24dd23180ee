/*
 * Passes the given BimWorksClient on to SubApi and declares no members of its own.
 */
package nl.miderel.bimworks.client;

public class UploadApi extends SubApi {

	public UploadApi(BimWorksClient bimWorksClient) {
		super(bimWorksClient);
	}
}
