/*
 * Part of the stand-in for the BimWorks server (see StandInServer): not the real server.
 */
package nl.miderel.bimworks.standin;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import nl.garririo.backplanepublic.common.Request;
import nl.garririo.backplanepublic.common.Response;
import nl.garririo.backplanepublic.common.UpdateInterface;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One client connection: sends the endpoint id on connect, takes requests as binary frames
 * (Request.toBytes) or JSON text, and sends every update as a little-endian binary frame.
 */
@WebSocket(maxIdleTime = 3600 * 1000)
public class StandInSocket {

	private static final Logger LOGGER = LoggerFactory.getLogger(StandInSocket.class);

	private final StandInServer server;
	private Session session;
	private volatile ObjectNode auth;

	StandInSocket(StandInServer server) {
		this.server = server;
	}

	ObjectNode getAuth() {
		return auth;
	}

	@OnWebSocketConnect
	public void onConnect(Session session) throws IOException {
		this.session = session;
		ObjectNode hello = Response.createObject();
		hello.put("endPointId", UUID.randomUUID().toString());
		session.getRemote().sendString(hello.toString());
	}

	@OnWebSocketMessage
	public void onText(String text) throws IOException {
		ObjectNode node = Response.OBJECT_MAPPER.readValue(text, ObjectNode.class);
		if (node.has("auth")) {
			auth = node.get("auth").isObject() ? (ObjectNode) node.get("auth") : null;
		} else if (node.has("payload")) {
			server.execute(this, new Request(node));
		}
	}

	@OnWebSocketMessage
	public void onBinary(byte[] buffer, int offset, int length) {
		server.execute(this, new Request(Arrays.copyOfRange(buffer, offset, offset + length)));
	}

	/** int id length, id text, type byte, int payload length, payload (WebSocket.onBinary's layout). */
	synchronized void send(UpdateInterface update) {
		byte[] id = update.getId().toString().getBytes(StandardCharsets.UTF_8);
		byte[] payload = update.toMessageBytes();
		ByteBuffer frame = ByteBuffer.allocate(9 + id.length + payload.length).order(ByteOrder.LITTLE_ENDIAN);
		frame.putInt(id.length).put(id).put(update.getResponseType().getId()).putInt(payload.length).put(payload);
		frame.flip();
		try {
			session.getRemote().sendBytes(frame);
		} catch (IOException e) {
			LOGGER.error("", e);
		}
	}
}
