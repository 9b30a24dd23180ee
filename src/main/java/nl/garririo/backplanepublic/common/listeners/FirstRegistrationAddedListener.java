package nl.garririo.backplanepublic.common.listeners;

/**
 * Told when a ListenerManager gets its first registration; called under the manager's lock.
 */
public interface FirstRegistrationAddedListener {
    void firstRegistrationAdded();
}
