package nl.garririo.backplanepublic.common;

/**
 * Who sent a request: its auth token (null without auth) and username.
 */
public class Session {

	private final String token;
	private final String username;

	public Session(String token, String username) {
		this.token = token;
		this.username = username;
	}

}
