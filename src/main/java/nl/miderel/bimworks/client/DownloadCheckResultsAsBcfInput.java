package nl.miderel.bimworks.client;

import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import nl.garririo.backplanepublic.common.CommonErrorCode;
import nl.garririo.backplanepublic.common.ExecuteException;
import nl.garririo.backplanepublic.common.Request;
import nl.garririo.backplanepublic.common.Response;

/**
 * Asks the server for the check results of a token as a BCF file, which the response carries as
 * an attached stream.
 */
public class DownloadCheckResultsAsBcfInput extends Task {
	private final BimWorksClient client;
	private final UUID token;

	public DownloadCheckResultsAsBcfInput(BimWorksClient client, UUID token) {
		this.client = client;
		this.token = token;
	}

	@Override
	public Request createRequest() {
		Request request = new Request();
		request.setTaskName("DownloadCheckResultsAsBcf");
		request.put("token", token);
		return request;
	}

	/**
	 * Waits up to 10 minutes for the response of the started task, then copies its stream, the
	 * BCF file, to out and returns when it is complete. out is not closed.
	 */
	public void download(OutputStream out) throws InterruptedException, ExecuteException, ExecutionException {
		Response response = await(10, TimeUnit.MINUTES);
		if (!response.hasStreams()) {
			throw new ExecuteException(CommonErrorCode.NO_OUTPUT_IN_RESPONSE);
		}
		client.getNodeClient().getStream(response.getAttachedStreams().iterator().next(), out).get();
	}
}
