package nl.garririo.backplane;

import nl.garririo.backplanepublic.common.listeners.Listener;

/**
 * Receives the new count of a resource interface class each time it changes.
 */
public interface ResourceListener extends Listener {
    void resourceUpdate(String interfaceClassName, long count);
}
