package nl.garririo.backplanepublic.common.listeners;

/**
 * Marker for listener interfaces. ListenerManager files a listener under the first interface
 * extending this one that its class directly implements.
 */
public interface Listener {
}
