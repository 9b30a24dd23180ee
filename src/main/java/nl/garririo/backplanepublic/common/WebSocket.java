/*
 * Jetty WebSocket endpoint that connects a socket to a NodeHttpAsyncTransport. On connect the
 * session is handed to the transport. Binary frames are parsed as a little-endian record, and text
 * frames as JSON; both end in newData on the transport. A text frame that carries an endPointId
 * instead sets that id on the transport and releases its latch. A shutdown or abnormal close asks
 * the transport to reconnect, and send pushes JSON text out through the same transport.
 */
package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.websocket.api.CloseException;
import org.eclipse.jetty.websocket.api.StatusCode;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Idle time is 3600 * 1000 ms, one hour. The largest binary message is 512 * 1024 * 1024 =
 * 536,870,912 bytes.
 */
@org.eclipse.jetty.websocket.api.annotations.WebSocket(maxIdleTime = 3600 * 1000, maxBinaryMessageSize = 512*1024*1024)
public class WebSocket {
    private static final Logger LOGGER = LoggerFactory.getLogger(WebSocket.class);

    /**
     * A single shared mapper; onText uses it to parse every text frame.
     */
    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Receives the session, all parsed incoming data and all outgoing text.
     */
    private NodeHttpAsyncTransport nodeHttpAsyncTransport;

    public WebSocket(NodeHttpAsyncTransport nodeHttpAsyncTransport) {
        this.nodeHttpAsyncTransport = nodeHttpAsyncTransport;
    }

    @OnWebSocketConnect
    public void onOpen(org.eclipse.jetty.websocket.api.Session session) {
        nodeHttpAsyncTransport.setSession(session);
    }

    @OnWebSocketMessage
    public void onBinary(byte[] buffer, int offset, int len) {
        try {
            // Only the frame's range [offset, offset + len) is read, as a 4-byte length, UUID
            // text, one type byte, a 4-byte length and the payload. Little-endian order means a
            // prefix of 24 00 00 00 gives uuidLength 36.
            ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, offset, len).order(ByteOrder.LITTLE_ENDIAN);
            int uuidLength = byteBuffer.getInt();
            byte[] uuid = new byte[uuidLength];
            byteBuffer.get(uuid);
            String uuidAsString = new String(uuid, StandardCharsets.UTF_8);
            // One byte holds the response type id.
            ResponseType responseType = ResponseType.fromId(byteBuffer.get());
            int bytesLength = byteBuffer.getInt();
            byte[] bytes = new byte[bytesLength];
            byteBuffer.get(bytes);
            // UUID.fromString throws on text that is not a UUID; the catch below then logs the
            // frame and drops it.
            nodeHttpAsyncTransport.newData(UUID.fromString(uuidAsString), responseType, bytes);
        } catch (Throwable t) {
            LOGGER.error("", t);
        }
    }

    @OnWebSocketError
    public void onError(Throwable cause) {
        if (cause instanceof CloseException) {
            if (cause.getCause() instanceof TimeoutException) {
                LOGGER.error("", cause);
            } else {
                LOGGER.error("", cause);
            }
        } else {
            LOGGER.error("", cause);
        }
    }

    @OnWebSocketMessage
    public void onText(String data) {
        try {
            ObjectNode update = OBJECT_MAPPER.readValue(data, ObjectNode.class);
            if (update.has("endPointId")) {
                // The id is assigned before countDown, so a thread waiting on the latch sees it
                // set.
                nodeHttpAsyncTransport.endPointId = EndPointId.fromString(update.get("endPointId").asText());
                nodeHttpAsyncTransport.endPointIdLatch.countDown();
            } else {
                // Any JSON object without endPointId is treated as an update and forwarded like a
                // binary frame.
                UpdateInterface jsonUpdate = JsonUpdate.create(update);
                nodeHttpAsyncTransport.newData(jsonUpdate.getId(), jsonUpdate.getResponseType(), jsonUpdate.toMessageBytes());

            }
        } catch (Throwable e) {
            LOGGER.error("", e);
        }
    }

    @OnWebSocketClose
    public void onClose(int statusCode, String reason) {
        // NORMAL does nothing, SHUTDOWN and ABNORMAL reconnect, and any other code is only logged
        // with its reason.
        switch (statusCode) {
        case StatusCode.NORMAL: {
            break;
        }
        case StatusCode.SHUTDOWN:
        case StatusCode.ABNORMAL: {
            nodeHttpAsyncTransport.onCloseReconnect();
            break;
        }
        default: {
            LOGGER.error(statusCode + " " + reason);
            break;
        }
        }
    }

    public void send(ObjectNode requestNode) {
        // The node goes out as its JSON text form.
        nodeHttpAsyncTransport.sendMessage(requestNode.toString());
    }
}
