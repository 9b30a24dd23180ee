package nl.garririo.backplanepublic.common;

/**
 * Receives the TaskInfo updates of a ClientTask.
 */
public interface TaskInfoListener {

	void taskInfo(TaskInfo taskInfo);
}
