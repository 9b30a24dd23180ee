/*
 * Part of the stand-in for the BimWorks server (see StandInServer): not the real server.
 */
package nl.miderel.bimworks.standin;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nl.garririo.backplane.appbase.library.DefaultErrorCode;
import nl.garririo.backplanepublic.common.ExecuteException;
import nl.garririo.backplanepublic.common.Request;
import nl.garririo.backplanepublic.common.Response;

import org.apache.commons.codec.binary.Hex;

/**
 * The tokens the stand-in handed out: login auths, API tokens and signed task tokens, each with
 * its user, its grant (the task and input it allows, for signed tokens) and its expiry.
 */
class Auths {

	static class Grant {
		final String user;
		final long expiresMillis;
		final ObjectNode claims;

		Grant(String user, long expiresMillis, ObjectNode claims) {
			this.user = user;
			this.expiresMillis = expiresMillis;
			this.claims = claims;
		}

		boolean valid() {
			return System.currentTimeMillis() < expiresMillis;
		}
	}

	private final Map<String, Grant> grants = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();

	/** A new token for the user, valid for the given seconds. */
	String issue(String user, long seconds, ObjectNode claims) {
		byte[] bytes = new byte[24];
		random.nextBytes(bytes);
		String token = Hex.encodeHexString(bytes);
		grants.put(token, new Grant(user, System.currentTimeMillis() + seconds * 1000, claims));
		return token;
	}

	/** {"hmac":..,"input":{"username":..,"payload":{"username":..}}}, the auth a login answers. */
	ObjectNode auth(String user, long seconds, ObjectNode claims) {
		ObjectNode auth = Response.createObject();
		auth.put("hmac", issue(user, seconds, claims));
		ObjectNode input = auth.putObject("input");
		input.put("username", user);
		input.putObject("payload").put("username", user);
		return auth;
	}

	/** The valid grant of a token; an unknown or expired token is refused. */
	Grant grant(String token, DefaultErrorCode refusal) throws ExecuteException {
		Grant grant = token == null ? null : grants.get(token);
		if (grant == null || !grant.valid()) {
			throw new ExecuteException(refusal);
		}
		return grant;
	}

	/** The user of the request's auth, or of a token in its input. */
	String user(Request request) throws ExecuteException {
		String token = request.getToken();
		if (token == null && request.hasInput() && request.getInput().has("token")) {
			token = request.getInput().get("token").asText();
		}
		return grant(token, DefaultErrorCode.INVALID_AUTHENTICATION).user;
	}
}
