package nl.miderel.bimworks.client;

/**
 * Thrown by BimQuery.of for a "version" other than the one this client writes.
 */
public class UnsupportedBimQueryVersion extends Exception {

	public UnsupportedBimQueryVersion(int version, int supportedVersion) {
		super("Unsupported BimQuery version " + version + ", supported version is " + supportedVersion);
	}
}
