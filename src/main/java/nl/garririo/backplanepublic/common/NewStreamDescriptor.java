package nl.garririo.backplanepublic.common;

/**
 * A stream a response announces under "newstreams", named by its key ({"key": ...}).
 */
public class NewStreamDescriptor {

	private String key;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
