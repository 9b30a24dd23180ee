package nl.garririo.backplanepublic.common;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A websocket transport that connects, then waits for the endpoint id the node sends.
 */
public interface AsyncTransport {

	void connect() throws InterruptedException, TimeoutException;

	EndPointId waitForEndPoint(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException;

	/**
	 * Released once a session is open.
	 */
	CountDownLatch getLatch();
}
