package nl.garririo.backplanepublic.common;

/**
 * Receives the Response of a ClientTask.
 */
public interface ResponseListener {

	void response(Response response);
}
