package nl.garririo.backplanepublic.common;

/**
 * Receives the Progress updates of a ClientTask.
 */
public interface ProgressListener {

	void progress(Progress progress);
}
