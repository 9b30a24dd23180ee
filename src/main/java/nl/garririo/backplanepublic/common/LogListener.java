package nl.garririo.backplanepublic.common;

/**
 * Receives the LogMessage updates of a ClientTask.
 */
public interface LogListener {

	void log(LogMessage logMessage);
}
