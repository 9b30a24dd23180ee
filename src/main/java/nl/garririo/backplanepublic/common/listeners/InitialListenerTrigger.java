package nl.garririo.backplanepublic.common.listeners;

/**
 * Invoked from ListenerManager.register while the manager's lock is held, so it blocks other
 * registrations.
 */
public interface InitialListenerTrigger<T extends Listener> {

    /**
     * Trigger method that will be called whenever a Listener is registered with
     * initial triggering requested.
     * 
     * The triggering happens right after the listener has been registered, in the
     * same thread as the registration.
     * 
     */
    void triggerForListener(T listener);
}
