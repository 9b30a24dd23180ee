package nl.miderel.bimworks.client;

import java.util.concurrent.TimeUnit;

import nl.garririo.backplanepublic.common.ClientTask;
import nl.garririo.backplanepublic.common.ExecuteException;
import nl.garririo.backplanepublic.common.Request;
import nl.garririo.backplanepublic.common.Response;

/**
 * A server task with its input: a subclass builds the Request, and this class runs it through a
 * client. After executeAsync the caller reads the response with await.
 */
public abstract class Task {
	private ClientTask clientTask;
	/**
	 * A failure to send in executeAsync, thrown again by await.
	 */
	private ExecuteException execFailure;

	public abstract Request createRequest();

	/**
	 * The request gets the client's node, id, auth and endpoint, as subclasses may build a bare
	 * one.
	 */
	public ClientTask createAsyncTask(BimWorksClient client) {
		Request request = createRequest();
		client.getNodeClient().augmentRequest(request);
		return client.createAsyncTask(request);
	}

	/**
	 * Sends the task without waiting for it. A send failure is not thrown here but by await.
	 */
	public ClientTask executeAsync(BimWorksClient client) {
		clientTask = createAsyncTask(client);
		try {
			clientTask.exec();
		} catch (ExecuteException e) {
			execFailure = e;
		}
		return clientTask;
	}

	/**
	 * Waits for the response of the task started by executeAsync; an error response is thrown as
	 * ExecuteException.
	 */
	public Response await(long timeout, TimeUnit unit) throws InterruptedException, ExecuteException {
		if (execFailure != null) {
			throw execFailure;
		}
		return clientTask.await(timeout, unit);
	}
}
