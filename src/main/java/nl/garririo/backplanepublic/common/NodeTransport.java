package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

/**
 * The connection of a client to a node: requests go out through execute, updates come back
 * through the AsyncCallback, and streams are sent and received by key.
 */
public interface NodeTransport extends AutoCloseable {

	/**
	 * The returned future is done once the node has given this transport its endpoint id.
	 */
	Future<Void> connect() throws InterruptedException, ExecutionException, TimeoutException;

	nl.garririo.backplane.ByteBufferHolder execute(byte[] data) throws IOException, InterruptedException, ExecutionException, TransportException;

	void setAsyncCallback(AsyncCallback callback);

	void connectAsync(ObjectNode auth);

	void sendStream(String key, ByteSource byteSource) throws StreamAlreadyRegisteredException, StreamSendException, ExecutionException;

	EndPointId getOwnEndpointId();

	/**
	 * Writes the stream's bytes into out; the returned future is done when they are all in.
	 */
	Future<Void> receiveStream(String key, OutputStream out);

	String getName();

	boolean isConnected();

	void setNodeClient(Object nodeClient);
}
