/*
 * BimWorksClient builds one in its constructor and passes itself, which this hands straight on to
 * SubApi.
 */
package nl.miderel.bimworks.client;

public class Bim extends SubApi {

	public Bim(BimWorksClient bimWorksClient) {
		super(bimWorksClient);
	}
}
