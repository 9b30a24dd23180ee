package nl.garririo.backplanepublic.common;

/**
 * Receives the DataPush updates of a ClientTask.
 */
public interface DataPushListener {

	void dataPushed(DataPush dataPush);
}
