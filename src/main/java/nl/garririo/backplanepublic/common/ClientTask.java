package nl.garririo.backplanepublic.common;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * A request made by a client. exec sends it, and await delivers the response to the handlers
 * registered beforehand.
 */
public interface ClientTask {

	/**
	 * Executes a request, the registered handlers are not called yet. In order
	 * to call the handlers, a call to {@link ClientTask#await(long, TimeUnit)}
	 * has to made.
	 * 
	 * @return the object on which this method is called (for chaining)
	 * @throws ExecuteException
	 */
	public abstract ClientTask exec() throws ExecuteException;

	/**
	 * Wait for a response and call the {@link ResponseListener} if a
	 * {@link Response} is received.
	 * 
	 * @param timeout
	 * @param timeUnit
	 * @throws InterruptedException
	 * @throws ExecuteException
	 */
	public abstract Response await(long timeout, TimeUnit timeUnit)
			throws InterruptedException, ExecuteException;

	/**
	 * Call this method to add the listener to which pushed data for the given
	 * topicIds will be sent. The filter topicIds will be appended to the task.
	 * 
	 * @param filter
	 *            a set of topicIds for which data will be sent.
	 * @param listener
	 *            the listener to be called.
	 * @return the object on which this method is called (for chaining)
	 */
	public abstract ClientTask addDataListener(final Set<String> filter,
			DataPushListener listener);

	/**
	 * Call this method to add the listener to which binary data for the given
	 * topicIds will be sent. The filter topicIds will be appended to the task.
	 * 
	 * @param filter
	 *            a set of topicIds for which data will be sent.
	 * @param binaryDataListener
	 *            the listener to be called.
	 * @return the object on which this method is called (for chaining)
	 */
	public abstract ClientTask addBinaryDataListener(final Set<String> filter,
			BinaryDataListener binaryDataListener);

	/**
	 * Call this method to add an ResponseListener for consuming the Response.
	 * 
	 * @param responseListener
	 */
	public abstract ClientTask addResponseListener(
			ResponseListener responseListener);

	/**
	 * Add a listener for log messages. The filter will be appended to task.
	 * 
	 * @param filter
	 *            a set of level names for which messages will be returned.
	 * @param listener
	 *            the listener to be called.
	 */
	public abstract ClientTask addLogListener(Set<String> filter,
			LogListener listener);

	/**
	 * Returns a ClientTask, so it can be chained like the other add methods.
	 */
	public abstract ClientTask addTaskInfoListener(
			TaskInfoListener taskInfoListener);

	/**
	 * Returns a ClientTask, so it can be chained like the other add methods.
	 */
	public abstract ClientTask addProgressListener(
			ProgressListener progressListener);

	/**
	 * Returns a ClientTask, so it can be chained like the other add methods.
	 */
	public abstract ClientTask addMetricListener(MetricListener metricListener);

	/**
	 * Remove listeners from this request.
	 */
	public abstract void cleanup();

	public abstract UUID getId();

	public abstract void send(String method, JsonNode jsonNode);

	public abstract boolean isDone();

	/**
	 * The request this task executes.
	 */
	public abstract Request getRequest();

	/**
	 * Called from WebSocket.
	 * 
	 * @param updateInterface
	 */
	public abstract void update(UpdateInterface updateInterface);

	/**
	 * 
	 * @throws InterruptedException
	 * @throws ExecuteException
	 */
	public abstract Response await() throws InterruptedException,
			ExecuteException;

}
