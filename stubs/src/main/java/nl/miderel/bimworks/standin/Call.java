/*
 * Part of the stand-in for the BimWorks server (see StandInServer): not the real server.
 */
package nl.miderel.bimworks.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.io.ByteSource;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import nl.garririo.backplane.appbase.library.DefaultErrorCode;
import nl.garririo.backplanepublic.common.ExecuteException;
import nl.garririo.backplanepublic.common.LogMessage;
import nl.garririo.backplanepublic.common.Progress;
import nl.garririo.backplanepublic.common.Registration;
import nl.garririo.backplanepublic.common.Request;
import nl.garririo.backplanepublic.common.Response;
import nl.garririo.backplanepublic.common.ResponseType;
import nl.garririo.backplanepublic.common.StreamNotFoundException;

/** One request being answered: its input, its response and the updates it may send. */
public class Call {

	final StandInServer server;
	final StandInSocket socket;
	final Request request;
	final Response response;

	Call(StandInServer server, StandInSocket socket, Request request, Response response) {
		this.server = server;
		this.socket = socket;
		this.request = request;
		this.response = response;
	}

	ObjectNode input() {
		return request.getObjectInput();
	}

	/** The text of a mandatory input field. */
	String text(String field) throws ExecuteException {
		JsonNode node = input().get(field);
		if (node == null || node.isNull()) {
			throw new ExecuteException(DefaultErrorCode.MISSING_ARGUMENT);
		}
		return node.asText();
	}

	/** The user of the request's auth, or of a valid token in its input; else refused. */
	String user() throws ExecuteException {
		return server.auths.user(request);
	}

	/** The valid grant of the input's token, which must be of the given kind. */
	Auths.Grant grant(String kind) throws ExecuteException {
		Auths.Grant grant = server.auths.grant(text("token"), DefaultErrorCode.INVALID_AUTHENTICATION);
		if (grant.claims == null || !kind.equals(grant.claims.path("kind").asText())) {
			throw new ExecuteException(DefaultErrorCode.INVALID_AUTHENTICATION);
		}
		return grant;
	}

	/** Answers {"task":{..},"input":{..,"token":..}}, a task the client runs as given. */
	void signedTask(String taskName, ObjectNode input) throws ExecuteException {
		ObjectNode claims = Response.createObject().put("kind", taskName);
		claims.set("input", input);
		input.put("token", server.auths.issue(user(), input().path("expires_seconds").asLong(), claims));
		response.getObjectOutput().putObject("task").put("project", "BimRepository").put("name", taskName);
		response.getObjectOutput().set("input", input);
	}

	/** The bytes of a stream the client attached to the request, waiting until it is uploaded. */
	ByteSource attachedStream() throws ExecuteException, InterruptedException {
		Set<String> streams = request.getAttachedStreams();
		if (streams.isEmpty()) {
			throw new ExecuteException(DefaultErrorCode.NO_STREAM);
		}
		try {
			return server.streamManager.getSource(streams.iterator().next(), 1, TimeUnit.MINUTES);
		} catch (StreamNotFoundException e) {
			throw new ExecuteException(DefaultErrorCode.STREAM_NOT_FOUND, e);
		}
	}

	/** Sends a progress update when the request registered for progress. */
	void progress(String label, int percentage) {
		Progress progress = new Progress(request.getId(), label, percentage);
		server.progress.put(request.getId().toString(), progress.toJson());
		if (registered(ResponseType.PROGRESS, null)) {
			socket.send(progress);
		}
	}

	/** Sends a log message when the request registered for log messages of that level. */
	void log(String level, String message) {
		if (registered(ResponseType.LOG, level)) {
			socket.send(new LogMessage(request.getId(), level, message));
		}
	}

	private boolean registered(ResponseType type, String subType) {
		Registration registration = request.getAutoRegisterResponseTypes();
		Set<String> filter = registration == null ? null : registration.get(type);
		return filter != null && (filter.isEmpty() || subType == null || filter.contains(subType));
	}
}
