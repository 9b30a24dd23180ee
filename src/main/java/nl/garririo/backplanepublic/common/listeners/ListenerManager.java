/*
 * Keeps a registry of listener handles grouped by the first Listener sub-interface that each
 * listener's class directly implements, and hands a handle back on registration. Registration and
 * removal run under the manager's lock and also lock the per-interface set, while readers take
 * copies of a set so they can iterate without holding locks. Hooks fire when the registry goes
 * from empty to non-empty and back to empty, and an optional per-interface initial trigger can
 * replay state to a newly registered listener. Calls fanned out to listeners go through
 * implementations built by the code generator, and dispatch submits work to the optional executor.
 */
package nl.garririo.backplanepublic.common.listeners;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import nl.garririo.backplane.appbase.common.CodeGenerator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListenerManager {

    /**
     * Null when built with the no-argument constructor, in which case dispatch throws.
     */
    private ExecutorService executorService;
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ListenerManager.class);

    /**
     * Keyed by the interface from getRealInterface; remove deletes a key as soon as its set
     * empties, so the map's size counts interfaces that still have at least one handle.
     */
    private final Map<Class<? extends Listener>, Set<ListenerHandle>> handles = new HashMap<>();

    private final Set<FirstRegistrationAddedListener> firstRegistrationAddedListeners = new HashSet<>();

    private final Set<LastRegistrationRemovedListener> lastRegistrationRemovedListeners = new HashSet<>();
    
    /**
     * At most one trigger per interface; registering another for the same class replaces the
     * earlier one.
     */
    private final Map<Class<? extends Listener>, InitialListenerTrigger> initialTriggers = new HashMap<>();

    private static final CodeGenerator codeGenerator = new CodeGenerator();

    public ListenerManager(ExecutorService executorService) {
        this.executorService = executorService;
    }

    public ListenerManager() {
        this.executorService = null;
    }

    /**
     * Example: with an empty map, the first registration sees previousHandleCount 0 and fires the
     * first-registration hooks; a later one, for any interface, sees at least 1 and fires nothing.
     * The initial trigger runs in the caller's thread while the manager lock is still held.
     */
    public synchronized ListenerHandle register(Filter filter, Listener listener, boolean doInitialTrigger) {
        int previousHandleCount = handles.size();
        // Only interfaces declared directly on the listener's own class are checked; if none
        // extends Listener the key is null.
        Class<? extends Listener> realInterface = getRealInterface(listener.getClass());
        Set<ListenerHandle> listenerHandles = handles.get(realInterface);
        if (listenerHandles == null) {
            listenerHandles = new HashSet<>();
            handles.put(realInterface, listenerHandles);
        }
        ListenerHandle listenerHandle = new ListenerHandle(this, filter, listener);
        synchronized (listenerHandles) {
            listenerHandles.add(listenerHandle);
        }
        if (previousHandleCount == 0) {
            triggerFirstRegistrationAddedListeners();
        }
        // The trigger runs only when requested and only if one was registered for exactly this
        // interface.
        InitialListenerTrigger initialTrigger = initialTriggers.get(realInterface);
        if (doInitialTrigger && initialTrigger != null) {
            initialTrigger.triggerForListener(listener);
        }
        return listenerHandle;
    }

    public ListenerHandle register(Listener listener) {
        return register(null, listener, false);
    }

    public ListenerHandle register(Filter filter, Listener listener) {
        return register(filter, listener, false);
    }

    public ListenerHandle register(Listener listener, boolean doInitialTrigger) {
        return register(null, listener, doInitialTrigger);
    }

    // make sure this is fast!
    private void triggerFirstRegistrationAddedListeners() {
        for (FirstRegistrationAddedListener frl : firstRegistrationAddedListeners) {
            frl.firstRegistrationAdded();
        }
    }

    // make sure this is fast!    
    private void triggerLastRegistrationRemovedListeners() {
        for (LastRegistrationRemovedListener lrrl : lastRegistrationRemovedListeners) {
            lrrl.lastRegistrationRemoved();
        }
    }

    public void addFirstRegistrationAddedListener(FirstRegistrationAddedListener firstRegistrationAddedListener) {
        firstRegistrationAddedListeners.add(firstRegistrationAddedListener);
    }

    public void addLastRegistrationRemovedListener(LastRegistrationRemovedListener lastRegistrationRemovedListener) {
        lastRegistrationRemovedListeners.add(lastRegistrationRemovedListener);
    }

    /**
     * Returns the first Listener-compatible interface in the order getInterfaces reports them, so
     * a class implementing two listener interfaces is filed under the first one only.
     */
    private Class<? extends Listener> getRealInterface(Class<? extends Listener> clazz) {
        Class<? extends Listener>[] interfaces = (Class<? extends Listener>[]) clazz.getInterfaces();
        for (Class<? extends Listener> clazzI : interfaces) {
            if (Listener.class.isAssignableFrom(clazzI)) {
                return clazzI;
            }
        }
        return null;
    }

    public synchronized void remove(ListenerHandle listenerHandle) {
        Class<? extends Listener> clazz = getRealInterface(listenerHandle.getListener().getClass());
        Set<ListenerHandle> listenerHandles = handles.get(clazz);
        if (listenerHandles != null) {
            synchronized (listenerHandles) {
                listenerHandles.remove(listenerHandle);
                // drop empty sets so the map only holds interfaces with live registrations
                if (listenerHandles.isEmpty()) {
                    handles.remove(clazz);
                }
            }
        }
        // Evaluated after every removal, so the last-removed hooks run whenever the map is empty
        // once this call finishes.
        if (handles.isEmpty()) {
            triggerLastRegistrationRemovedListeners();
        }
    }

    /**
     * Builds a new set from the handles' listeners so callers can iterate without locks; the
     * lookup uses the exact class given, and listeners that are equal collapse into one entry.
     */
    public synchronized <T extends Listener> Collection<T> listeners(Class<T> clazz) {
        Set<ListenerHandle> listenerHandles = handles.get(clazz);
        Set<T> filteredMatchingListeners = new HashSet<>();
        if (listenerHandles != null) {
            synchronized (listenerHandles) {
                for (ListenerHandle listenerHandle : listenerHandles) {
                    filteredMatchingListeners.add((T) listenerHandle.getListener());
                }
            }
        }
        return filteredMatchingListeners;
    }

    public Iterator<ListenerHandle> listenerIterator(Class<?> clazz) {
        Set<ListenerHandle> listenerHandles = null;
        // Only the map lookup holds the manager lock; the copy below is taken under the set's own
        // lock. Returns null rather than an empty iterator when nothing is registered for the
        // class.
        synchronized (this) {
            listenerHandles = handles.get(clazz);
        }
        if (listenerHandles != null) {
            synchronized (listenerHandles) {
                return new HashSet<>(listenerHandles).iterator();
            }
        } else {
            return null;
        }
    }

    public synchronized void close() {
        int count = 0;
        // Both the key set and each handle set are copied before iterating, so the loops are not
        // disturbed if closing a handle changes the registry.
        Set<Class<?>> cs = new HashSet<>(handles.keySet());
        for (Class c : cs) {
            Set<ListenerHandle> handleSet = handles.get(c);
            Set<ListenerHandle> handleSetCopy = new HashSet<>(handleSet);
            for (Iterator<ListenerHandle> it = handleSetCopy.iterator(); it.hasNext();) {
                ListenerHandle listenerHandle = it.next();
                listenerHandle.close();
                count++;
            }
        }
        LOGGER.info("Closed ListenerManager (" + count + ")");
    }

    public synchronized void dump() {
        for (Class c : handles.keySet()) {
            LOGGER.info(c.getName());
            Set<ListenerHandle> hs = handles.get(c);
            for (ListenerHandle h : hs) {
                LOGGER.info("\t" + h);
            }
        }
    }

    /**
     * Trigger dynamic calls
     */
    public <T extends Listener> T trigger(Class<T> listenerClass) {
        // Any failure building the implementation is logged and turned into a null return, so
        // callers must check for null.
        try {
            return codeGenerator.createImplementation(this, listenerClass);
        } catch (Exception e) {
            LOGGER.error("", e);
            return null;
        }
    }

    public <T extends Listener> T triggerAsync(Class<T> listenerClass) {
        try {
            return codeGenerator.createAsyncImplementation(this, listenerClass);
        } catch (Exception e) {
            LOGGER.error("", e);
            return null;
        }
    }

    /**
     * Throws when no executor was supplied; otherwise the runnable is submitted and the returned
     * future is discarded.
     */
    public void dispatch(Runnable runnable) {
        if (executorService == null) {
            throw new RuntimeException("Async dispatch not supported");
        }
        executorService.submit(runnable);
    }

    public void registerInitialTrigger(Class<? extends Listener> clazz, InitialListenerTrigger<?> trigger) {
        this.initialTriggers.put(clazz, trigger);
    }
}
