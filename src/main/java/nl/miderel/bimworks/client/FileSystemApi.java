/*
 * Passes the given BimWorksClient on to SubApi and declares no members of its own.
 */
package nl.miderel.bimworks.client;

public class FileSystemApi extends SubApi {

	public FileSystemApi(BimWorksClient bimWorksClient) {
		super(bimWorksClient);
	}
}
