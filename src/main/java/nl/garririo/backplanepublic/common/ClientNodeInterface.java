package nl.garririo.backplanepublic.common;

import java.util.UUID;

/**
 * The node of a plain client: only a StreamManager, and no node uuid.
 */
public abstract class ClientNodeInterface implements LightContainerInterface {

	private final StreamManager streamManager;

	public ClientNodeInterface(StreamManager streamManager) {
		this.streamManager = streamManager;
	}

	@Override
	public StreamManager getStreamManager() {
		return streamManager;
	}

	@Override
	public UUID getNodeUuid() {
		return null;
	}

	/**
	 * Nothing to release: the StreamManager holds no threads or open files.
	 */
	public void close() {
	}
}
