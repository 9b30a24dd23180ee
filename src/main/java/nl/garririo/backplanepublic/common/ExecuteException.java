package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * A task failed: either locally, with an ErrorCode, or on the server, with the error node of its
 * Response.
 */
public class ExecuteException extends Exception {

	private final ErrorCode errorCode;
	private final String userSafeMessage;

	public ExecuteException(ErrorCode code) {
		super(code.getMessage());
		this.errorCode = code;
		this.userSafeMessage = code.getMessage();
	}

	public ExecuteException(ErrorCode code, Throwable cause) {
		super(code.getMessage(), cause);
		this.errorCode = code;
		this.userSafeMessage = code.getMessage();
	}

	/**
	 * From a Response error node ("domain", "code", "message", "userSafeMessage"). The error code
	 * answers name() with the node's "domain" (the enum's simple class name, null when absent) and
	 * getCode() with its "code".
	 */
	public ExecuteException(ObjectNode errorNode) {
		super(errorNode.path("message").asText(errorNode.path("userSafeMessage").asText(null)));
		this.errorCode = new NodeErrorCode(errorNode.path("domain").asText(null), errorNode.path("code").asInt(), getMessage());
		this.userSafeMessage = errorNode.path("userSafeMessage").asText(null);
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	/**
	 * The server's "userSafeMessage", or the code's message for a local error.
	 */
	public String getUserSafeMessage() {
		return userSafeMessage;
	}

	private static class NodeErrorCode implements ErrorCode {
		private final String domain;
		private final int code;
		private final String message;

		NodeErrorCode(String domain, int code, String message) {
			this.domain = domain;
			this.code = code;
			this.message = message;
		}

		@Override
		public int getCode() {
			return code;
		}

		@Override
		public String getMessage() {
			return message;
		}

		@Override
		public String name() {
			return domain;
		}

		@Override
		public String toString() {
			return domain + "(" + code + ")";
		}
	}
}
