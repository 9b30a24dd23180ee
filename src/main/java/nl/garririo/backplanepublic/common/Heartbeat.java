package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Keeps a websocket session alive: every 30 seconds, while the session is open, it sends
 * {"heartbeat": <epoch ms>} on a daemon thread.
 */
public class Heartbeat {

	private static final long INTERVAL_MILLIS = 30 * 1000;

	private final WebSocket webSocket;
	private final org.eclipse.jetty.websocket.api.Session session;
	private Thread thread;

	public Heartbeat(WebSocket webSocket, org.eclipse.jetty.websocket.api.Session session) {
		this.webSocket = webSocket;
		this.session = session;
	}

	public void start() {
		thread = new Thread(() -> {
			try {
				while (true) {
					Thread.sleep(INTERVAL_MILLIS);
					if (!session.isOpen()) {
						return;
					}
					ObjectNode heartbeat = WebSocket.OBJECT_MAPPER.createObjectNode();
					heartbeat.put("heartbeat", System.currentTimeMillis());
					webSocket.send(heartbeat);
				}
			} catch (InterruptedException e) {
				// shutdown
			}
		}, "Heartbeat");
		thread.setDaemon(true);
		thread.start();
	}

	public void shutdown() {
		if (thread != null) {
			thread.interrupt();
		}
	}
}
