package nl.garririo.backplanepublic.common;

/**
 * The stages of a task, as sent in StatusChange updates.
 */
public enum TaskStatus {
	QUEUED,
	RUNNING,
	FINISHED,
	FAILED,
	CANCELLED
}
