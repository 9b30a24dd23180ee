package nl.garririo.backplanepublic.common;

/**
 * Descriptor of a stream fetched by its key from the StreamManager that holds it.
 */
public class LocalStreamDescriptor extends StreamDescriptor {

	public LocalStreamDescriptor(String key, String filename) {
		super(key, filename);
	}
}
