/*
 * Counts live resources per interface class: track raises a class's counter, untrack lowers it,
 * and each change goes to ResourceListener instances through the ListenerManager as the class name
 * and new count. The tracker registers itself as the initial trigger for ResourceListener, and
 * triggerForListener sends one listener every current count. With debug on, a timer periodically
 * logs the nonzero counts.
 */
package nl.garririo.backplane;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import nl.garririo.backplanepublic.common.listeners.InitialListenerTrigger;
import nl.garririo.backplanepublic.common.listeners.ListenerManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CountingResourceTracker implements ResourceTracker, InitialListenerTrigger<ResourceListener> {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(CountingResourceTracker.class);
	
    /**
     * Counters are created on first use and never removed, so a class whose resources are all
     * released keeps an entry with a count of zero.
     */
    private final Map<Class<?>, AtomicLong> resources = new ConcurrentHashMap<>();

    private final ListenerManager listenerManager = new ListenerManager();
    
    /**
     * With debug on, a daemon Timer logs every nonzero count at once and then every 10000 ms.
     */
    public CountingResourceTracker(boolean debug) {
    	if (debug) {
	    	Timer timer = new Timer(true);
	    	timer.scheduleAtFixedRate(new TimerTask() {
				
				@Override
				public void run() {
					synchronized (resources) {
						for (Map.Entry<Class<?>, AtomicLong> e : resources.entrySet()) {
							long count = e.getValue().get();
							if (count > 0) {
								LOGGER.info(e.getKey().getName()+": "+count);
							}
						}
					}
				}
			}, 0, 10000);
    	}
    	listenerManager.registerInitialTrigger(ResourceListener.class, this);
    }
    
    public ListenerManager getListenerManager() {
        return listenerManager;
    }

    public Map<Class<?>, AtomicLong> getResources() {
        return resources;
    }

    @Override
    public void triggerForListener(ResourceListener l) {
        for (Map.Entry<Class<?>, AtomicLong> e : resources.entrySet()) {
            l.resourceUpdate(e.getKey().getName(), e.getValue().get());
        }
    }

    @Override
    public void track(Resource r) {
        long num = 0;
        // The lock makes the lookup-or-create, the increment and the notification one step, so
        // concurrent first calls for a class share one counter and listeners see counts in order.
        synchronized (this) {
            AtomicLong al = resources.get(r.getInterfaceClass());
            if (al == null) {
                al = new AtomicLong();
                resources.put(r.getInterfaceClass(), al);
            }
            num = al.incrementAndGet();
            listenerManager.trigger(ResourceListener.class).resourceUpdate(r.getInterfaceClass().getName(), num);
        }
    }

    @Override
    public void untrack(Resource r) {
        Class<?> iface = r.getInterfaceClass();
        long num = 0;
        synchronized (this) {
            AtomicLong al = resources.get(iface);
            // Untrack on a class never tracked creates its counter here, so the reported count
            // goes from 0 to -1.
            if (al == null) {
                al = new AtomicLong();
                resources.put(iface, al);
            }
            num = al.decrementAndGet();
            listenerManager.trigger(ResourceListener.class).resourceUpdate(iface.getName(), num);
        }
    }

}
