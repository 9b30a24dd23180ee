package nl.garririo.backplanepublic.common.listeners;

/**
 * One registration at a ListenerManager: the listener and its (optional) filter.
 */
public class ListenerHandle {

    private final ListenerManager listenerManager;
    private final Filter filter;
    private final Listener listener;

    public ListenerHandle(ListenerManager listenerManager, Filter filter, Listener listener) {
        this.listenerManager = listenerManager;
        this.filter = filter;
        this.listener = listener;
    }

    public Listener getListener() {
        return listener;
    }

    /**
     * Null when every call reaches the listener.
     */
    public Filter getFilter() {
        return filter;
    }

    /**
     * Removes this registration from its manager.
     */
    public void close() {
        listenerManager.remove(this);
    }
}
