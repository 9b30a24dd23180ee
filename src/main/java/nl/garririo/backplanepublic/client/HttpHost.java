/*
 * Holds the three address parts in final fields set once by the constructor; none is checked, so
 * any port value is kept as given.
 */
package nl.garririo.backplanepublic.client;

/**
 * Scheme, host and port of a node.
 */
public class HttpHost {

	private final String schema;
	private final String host;
	private final int port;

	public HttpHost(String schema, String host, int port) {
		this.schema = schema;
		this.host = host;
		this.port = port;
	}

	public String getSchema() {
		return schema;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
