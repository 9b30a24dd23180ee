package nl.garririo.backplanepublic.common;

import java.util.UUID;

/**
 * The node a client runs in: its streams and its uuid.
 */
public interface LightContainerInterface {

	StreamManager getStreamManager();

	UUID getNodeUuid();
}
