package nl.garririo.backplanepublic.common;

/**
 * Receives the BinaryDataPush updates of a ClientTask.
 */
public interface BinaryDataListener {

	void binaryDataPushed(BinaryDataPush binaryDataPush);
}
