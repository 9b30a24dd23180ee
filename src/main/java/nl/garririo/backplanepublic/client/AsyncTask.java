/*
 * Ties one request to its updates. Listeners have to be added before exec, because exec turns the
 * listener lists into the request's registration of update types. update either fans an update out
 * to the matching listeners or, for RESPONSE, stores it and releases the latch. await blocks on
 * that latch in the caller's thread; deliver then runs the response listeners once and turns an
 * error response into ExecuteException.
 */
package nl.garririo.backplanepublic.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import nl.garririo.backplane.appbase.library.DefaultErrorCode;
import nl.garririo.backplanepublic.common.BinaryDataListener;
import nl.garririo.backplanepublic.common.BinaryDataPush;
import nl.garririo.backplanepublic.common.ClientTask;
import nl.garririo.backplanepublic.common.DataPush;
import nl.garririo.backplanepublic.common.DataPushListener;
import nl.garririo.backplanepublic.common.ExecuteException;
import nl.garririo.backplanepublic.common.LightContainerInterface;
import nl.garririo.backplanepublic.common.LogListener;
import nl.garririo.backplanepublic.common.LogMessage;
import nl.garririo.backplanepublic.common.MetricDefinitionUpdate;
import nl.garririo.backplanepublic.common.MetricListener;
import nl.garririo.backplanepublic.common.MetricValueUpdate;
import nl.garririo.backplanepublic.common.NodeTransport;
import nl.garririo.backplanepublic.common.Progress;
import nl.garririo.backplanepublic.common.ProgressListener;
import nl.garririo.backplanepublic.common.Registration;
import nl.garririo.backplanepublic.common.Request;
import nl.garririo.backplanepublic.common.Response;
import nl.garririo.backplanepublic.common.ResponseListener;
import nl.garririo.backplanepublic.common.ResponseType;
import nl.garririo.backplanepublic.common.StreamNotFoundException;
import nl.garririo.backplanepublic.common.TaskInfo;
import nl.garririo.backplanepublic.common.TaskInfoListener;
import nl.garririo.backplanepublic.common.UpdateInterface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A request sent through a NodeTransport. Updates for it arrive through update (on the
 * NodeClient's notification thread) and go to the listeners; log, data and binary data listeners
 * get only the subtypes in their filter (an empty filter means all). The response listeners are
 * called by await.
 */
public class AsyncTask implements ClientTask {

	private static final Logger LOGGER = LoggerFactory.getLogger(AsyncTask.class);

	private final LightContainerInterface node;
	private final NodeTransport transport;
	private final Request request;
	/**
	 * Counted down by the first RESPONSE; a later RESPONSE overwrites response, but the latch
	 * stays at zero.
	 */
	private final CountDownLatch responseLatch = new CountDownLatch(1);
	/**
	 * Written by update on the notification thread and read by the thread in await.
	 */
	private volatile Response response;
	private volatile boolean executedOrExecuting;
	/**
	 * Guarded by the lock taken in deliver.
	 */
	private boolean responseListenersCalled;

	/**
	 * Copy-on-write lists let update iterate a snapshot while listeners are added from other
	 * threads.
	 */
	private final List<ResponseListener> responseListeners = new CopyOnWriteArrayList<>();
	private final List<Filtered<LogListener>> logListeners = new CopyOnWriteArrayList<>();
	private final List<Filtered<DataPushListener>> dataListeners = new CopyOnWriteArrayList<>();
	private final List<Filtered<BinaryDataListener>> binaryDataListeners = new CopyOnWriteArrayList<>();
	private final List<TaskInfoListener> taskInfoListeners = new CopyOnWriteArrayList<>();
	private final List<ProgressListener> progressListeners = new CopyOnWriteArrayList<>();
	private final List<MetricListener> metricListeners = new CopyOnWriteArrayList<>();

	/**
	 * A listener with its subtype filter; a null filter counts as empty, which lets all through.
	 */
	private record Filtered<T>(Set<String> filter, T listener) {
		Filtered {
			filter = filter == null ? Set.of() : filter;
		}

		boolean accepts(String subType) {
			// With filter {"a"}, subtype a passes and b is rejected; with an empty filter both
			// pass.
			return filter.isEmpty() || filter.contains(subType);
		}
	}

	/**
	 * The node supplies the stream manager from which exec reads the attached streams.
	 */
	public AsyncTask(LightContainerInterface node, NodeTransport transport, Request request) {
		this.node = node;
		this.transport = transport;
		this.request = request;
	}

	/**
	 * Registers the listened-to update types on the request, uploads its attached streams, then
	 * sends it. A task that is already executed or executing is not sent again.
	 */
	@Override
	public ClientTask exec() throws ExecuteException {
		if (executedOrExecuting) {
			return this;
		}
		executedOrExecuting = true;
		// Types already set on the request are kept, and the listeners' types are added to them.
		Registration registration = request.getAutoRegisterResponseTypes() != null ? request.getAutoRegisterResponseTypes() : new Registration();
		logListeners.forEach(l -> registration.add(ResponseType.LOG, l.filter()));
		dataListeners.forEach(l -> registration.add(ResponseType.DATA_PUSH, l.filter()));
		binaryDataListeners.forEach(l -> registration.add(ResponseType.BINARY_DATA_PUSH, l.filter()));
		// A type is registered only when some listener wants it, so the node is not asked for
		// updates that no listener would receive.
		if (!progressListeners.isEmpty()) {
			registration.add(ResponseType.PROGRESS, Set.of());
		}
		if (!taskInfoListeners.isEmpty()) {
			registration.add(ResponseType.TASK_INFO, Set.of());
		}
		if (!metricListeners.isEmpty()) {
			// A metric listener takes both value and definition updates, so both types are
			// registered.
			registration.add(ResponseType.METRIC_UPDATE, Set.of());
			registration.add(ResponseType.METRIC_DEFINITION_UPDATE, Set.of());
		}
		// Set before toBytes below, so the serialized request carries the registration.
		request.setAutoRegisterResponseTypes(registration);
		try {
			// A missing stream aborts here, before the request itself is sent.
			for (String key : request.getAttachedStreams()) {
				transport.sendStream(key, node.getStreamManager().getSource(key));
			}
			transport.execute(request.toBytes());
		} catch (StreamNotFoundException e) {
			throw new ExecuteException(DefaultErrorCode.STREAM_NOT_FOUND, e);
		} catch (InterruptedException e) {
			throw new ExecuteException(DefaultErrorCode.INTERRUPTED, e);
		} catch (Exception e) {
			throw new ExecuteException(DefaultErrorCode.UNKNOWN_ERROR, e);
		}
		return this;
	}

	@Override
	public Response await(long timeout, TimeUnit timeUnit) throws InterruptedException, ExecuteException {
		// On timeout the response listeners are not called.
		if (!responseLatch.await(timeout, timeUnit)) {
			throw new ExecuteException(DefaultErrorCode.REQUEST_TIMED_OUT);
		}
		return deliver();
	}

	@Override
	public Response await() throws InterruptedException, ExecuteException {
		responseLatch.await();
		return deliver();
	}

	/**
	 * Calls the response listeners (once, however often await is called), then throws an error
	 * response as ExecuteException.
	 */
	private Response deliver() throws ExecuteException {
		synchronized (this) {
			if (!responseListenersCalled) {
				responseListenersCalled = true;
				// These listeners run on the thread that called await, not on the notification
				// thread.
				responseListeners.forEach(l -> l.response(response));
			}
		}
		// An error response still reaches the response listeners before it is thrown.
		if (response.hasError()) {
			throw new ExecuteException(response.getErrorNode());
		}
		return response;
	}

	@Override
	public void update(UpdateInterface update) {
		switch (update.getResponseType()) {
		case RESPONSE:
			// response is stored before countDown, so a thread released from await sees it.
			response = (Response) update;
			responseLatch.countDown();
			break;
		case LOG:
			logListeners.stream().filter(l -> l.accepts(update.getSubType())).forEach(l -> l.listener().log((LogMessage) update));
			break;
		case DATA_PUSH:
			dataListeners.stream().filter(l -> l.accepts(update.getSubType())).forEach(l -> l.listener().dataPushed((DataPush) update));
			break;
		case BINARY_DATA_PUSH:
			binaryDataListeners.stream().filter(l -> l.accepts(update.getSubType())).forEach(l -> l.listener().binaryDataPushed((BinaryDataPush) update));
			break;
		case PROGRESS:
			progressListeners.forEach(l -> l.progress((Progress) update));
			break;
		case TASK_INFO:
			taskInfoListeners.forEach(l -> l.taskInfo((TaskInfo) update));
			break;
		case METRIC_UPDATE:
			metricListeners.forEach(l -> l.metricValue((MetricValueUpdate) update));
			break;
		case METRIC_DEFINITION_UPDATE:
			metricListeners.forEach(l -> l.metricDefinition((MetricDefinitionUpdate) update));
			break;
		default:
			LOGGER.debug("Update not handled: " + update);
			break;
		}
	}

	@Override
	public ClientTask addDataListener(Set<String> filter, DataPushListener listener) {
		// A listener added after exec is not put into the registration, so it only receives types
		// that were registered at exec time.
		dataListeners.add(new Filtered<>(filter, listener));
		return this;
	}

	@Override
	public ClientTask addBinaryDataListener(Set<String> filter, BinaryDataListener binaryDataListener) {
		binaryDataListeners.add(new Filtered<>(filter, binaryDataListener));
		return this;
	}

	@Override
	public ClientTask addResponseListener(ResponseListener responseListener) {
		responseListeners.add(responseListener);
		return this;
	}

	@Override
	public ClientTask addLogListener(Set<String> filter, LogListener listener) {
		logListeners.add(new Filtered<>(filter, listener));
		return this;
	}

	@Override
	public ClientTask addTaskInfoListener(TaskInfoListener taskInfoListener) {
		taskInfoListeners.add(taskInfoListener);
		return this;
	}

	@Override
	public ClientTask addProgressListener(ProgressListener progressListener) {
		progressListeners.add(progressListener);
		return this;
	}

	@Override
	public ClientTask addMetricListener(MetricListener metricListener) {
		metricListeners.add(metricListener);
		return this;
	}

	@Override
	public void cleanup() {
		// After cleanup, await still returns the response, but no listener is called.
		responseListeners.clear();
		logListeners.clear();
		dataListeners.clear();
		binaryDataListeners.clear();
		taskInfoListeners.clear();
		progressListeners.clear();
		metricListeners.clear();
	}

	@Override
	public UUID getId() {
		// The task id is the request's id, and updates are routed to the task by this key.
		return request.getId();
	}

	/**
	 * Sends {"id": task id, "method": method, "data": jsonNode} to the node, for the running task;
	 * a failure is logged.
	 */
	@Override
	public void send(String method, JsonNode jsonNode) {
		ObjectNode message = Request.createObjectNode();
		message.put("id", getId().toString());
		message.put("method", method);
		message.set("data", jsonNode);
		try {
			// Goes through the same execute call as the request, as UTF-8 JSON text.
			transport.execute(message.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
		} catch (Exception e) {
			LOGGER.error("", e);
		}
	}

	/**
	 * True once the response has arrived.
	 */
	@Override
	public boolean isDone() {
		return responseLatch.getCount() == 0;
	}

	@Override
	public Request getRequest() {
		return request;
	}

	/**
	 * Marks the task as sent, so exec does not send it again (NodeClient.get does this for a task
	 * that was started elsewhere).
	 */
	public void setExecutedOrExecuting(boolean executedOrExecuting) {
		// With true, exec returns at once without sending anything or registering listener types.
		this.executedOrExecuting = executedOrExecuting;
	}
}
