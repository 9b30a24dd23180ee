package nl.garririo.backplanepublic.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import nl.garririo.backplanepublic.common.EndPointId;
import nl.garririo.backplanepublic.common.JsonUpdate;
import nl.garririo.backplanepublic.common.ResponseType;
import nl.garririo.backplanepublic.common.UpdateInterface;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.StatusCode;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The websocket of a WebSocketNodeTransport; it reads frames as WebSocket does and hands them to
 * the transport.
 */
@org.eclipse.jetty.websocket.api.annotations.WebSocket(maxIdleTime = 3600 * 1000, maxBinaryMessageSize = 512*1024*1024)
public class CommunicationWebSocket {

	private static final Logger LOGGER = LoggerFactory.getLogger(CommunicationWebSocket.class);
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

	private final WebSocketNodeTransport transport;
	private volatile Session session;

	public CommunicationWebSocket(WebSocketNodeTransport transport) {
		this.transport = transport;
	}

	@OnWebSocketConnect
	public void onOpen(Session session) {
		this.session = session;
		transport.onOpen();
	}

	/**
	 * Little-endian: an int id length, the task id as UTF-8 UUID text, one response-type byte, an
	 * int payload length, then the payload. A frame that does not parse is logged and dropped.
	 */
	@OnWebSocketMessage
	public void onBinary(byte[] buffer, int offset, int len) {
		try {
			ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, offset, len).order(ByteOrder.LITTLE_ENDIAN);
			byte[] uuid = new byte[byteBuffer.getInt()];
			byteBuffer.get(uuid);
			ResponseType responseType = ResponseType.fromId(byteBuffer.get());
			byte[] bytes = new byte[byteBuffer.getInt()];
			byteBuffer.get(bytes);
			transport.newData(UUID.fromString(new String(uuid, StandardCharsets.UTF_8)), responseType, bytes);
		} catch (Throwable t) {
			LOGGER.error("", t);
		}
	}

	@OnWebSocketError
	public void onError(Throwable cause) {
		LOGGER.error("", cause);
	}

	/**
	 * {"endPointId": ...} gives the transport its endpoint id; any other text is a JSON update.
	 */
	@OnWebSocketMessage
	public void onText(String data) {
		try {
			ObjectNode update = OBJECT_MAPPER.readValue(data, ObjectNode.class);
			if (update.has("endPointId")) {
				transport.setEndPointId(EndPointId.fromString(update.get("endPointId").asText()));
			} else {
				UpdateInterface jsonUpdate = JsonUpdate.create(update);
				transport.newData(jsonUpdate.getId(), jsonUpdate.getResponseType(), jsonUpdate.toMessageBytes());
			}
		} catch (Throwable e) {
			LOGGER.error("", e);
		}
	}

	/**
	 * 1000 is a normal close; 1001 (going away) and 1006 (closed without a close frame) ask the
	 * transport to reconnect; other codes are logged.
	 */
	@OnWebSocketClose
	public void onClose(int statusCode, String reason) {
		switch (statusCode) {
		case StatusCode.NORMAL:
			break;
		case StatusCode.SHUTDOWN:
		case StatusCode.ABNORMAL:
			transport.onCloseReconnect();
			break;
		default:
			LOGGER.error(statusCode + " " + reason);
			break;
		}
	}

	/**
	 * Sends the bytes as one binary frame. Synchronized, as the session takes one blocking send at
	 * a time.
	 */
	public synchronized void send(byte[] data) throws IOException {
		session.getRemote().sendBytes(ByteBuffer.wrap(data));
	}

	/**
	 * Sends the text as one text frame.
	 */
	public synchronized void send(String text) throws IOException {
		session.getRemote().sendString(text);
	}
}
