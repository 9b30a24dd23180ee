package nl.garririo.backplanepublic.common.listeners;

/**
 * Told when a removal leaves a ListenerManager without registrations; called under the manager's
 * lock.
 */
public interface LastRegistrationRemovedListener {
    void lastRegistrationRemoved();
}
