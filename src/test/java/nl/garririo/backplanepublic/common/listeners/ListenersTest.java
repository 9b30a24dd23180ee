/*
 * Tests ListenerManager, which passes each call on a listener interface to every registered
 * implementation whose filter accepts the method and its arguments. Registering with true first
 * runs the initial trigger stored for that interface. Callbacks report the first registration
 * added and the last one removed, and triggerAsync runs the calls on the executor. The second test
 * uses the same mechanism through CountingResourceTracker, which reports a count for each resource
 * class.
 */
package nl.garririo.backplanepublic.common.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import nl.garririo.backplane.CountingResourceTracker;
import nl.garririo.backplane.Resource;
import nl.garririo.backplane.ResourceListener;

import org.junit.jupiter.api.Test;

public class ListenersTest {

	/**
	 * Two interfaces let the last test check that initial triggers are kept per interface.
	 */
	public interface CountListener extends Listener {
		void count(String name, int n);
	}

	public interface NameListener extends Listener {
		void name(String name);
	}

	@Test
	void triggersReachEveryListenerItsFilterLetsThrough() throws Exception {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		ListenerManager manager = new ListenerManager(executor);
		List<String> registrations = new ArrayList<>();
		// These fire when the number of registrations goes from zero to one and from one back to
		// zero.
		manager.addFirstRegistrationAddedListener(() -> registrations.add("first"));
		manager.addLastRegistrationRemovedListener(() -> registrations.add("last"));
		manager.registerInitialTrigger(CountListener.class, (InitialListenerTrigger<CountListener>) l -> l.count("initial", 0));
		List<String> calls = Collections.synchronizedList(new ArrayList<>());

		ListenerHandle all = manager.register((CountListener) (name, n) -> calls.add("all " + name + n));
		// The filter receives the method and its arguments; only calls whose first argument is
		// "wall" get through.
		ListenerHandle walls = manager.register((method, args) -> "wall".equals(args[0]), (CountListener) (name, n) -> calls.add("walls " + name + n));
		// With true the initial trigger runs on this listener right away, giving "late initial0";
		// the two earlier registrations made without true receive nothing.
		ListenerHandle late = manager.register((CountListener) (name, n) -> calls.add("late " + name + n), true);
		assertEquals(List.of("first"), registrations);
		assertEquals(List.of("late initial0"), calls);
		// Closing the handle unregisters it, so "late" gets none of the triggers below.
		late.close();
		calls.clear();

		manager.trigger(CountListener.class).count("wall", 1);
		manager.trigger(CountListener.class).count("slab", 2);
		// The async call runs on the executor; shutting it down and waiting for termination makes
		// its calls visible before the assertions.
		manager.triggerAsync(CountListener.class).count("wall", 3);
		executor.shutdown();
		assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
		// A set is used because the order of the async calls is not fixed, and the size check
		// catches any duplicate.
		assertEquals(Set.of("all wall1", "walls wall1", "all slab2", "all wall3", "walls wall3"), Set.copyOf(calls));
		assertEquals(5, calls.size());

		all.close();
		walls.close();
		// With every handle closed, no listener gets the trigger, and "last" has been recorded.
		manager.trigger(CountListener.class).count("wall", 4);
		assertEquals(5, calls.size());
		assertEquals(List.of("first", "last"), registrations);
	}

	@Test
	void aCountingResourceTrackerReportsCountsAlsoToALateListener() {
		CountingResourceTracker tracker = new CountingResourceTracker(false);
		List<Long> runnableCounts = new ArrayList<>();
		tracker.getListenerManager().register((ResourceListener) (name, count) -> {
			if (name.equals(Runnable.class.getName()))
				runnableCounts.add(count);
		});
		Resource runnable = () -> Runnable.class;
		Resource closeable = () -> AutoCloseable.class;

		// Counts are kept per class name: Runnable goes 1, 2 and back to 1, and the listener sees
		// each change.
		tracker.track(runnable);
		tracker.track(runnable);
		tracker.untrack(runnable);
		tracker.track(closeable);
		// Untracking a class that was never tracked drives its count to -1.
		tracker.untrack(() -> Thread.class);

		assertEquals(List.of(1L, 2L, 1L), runnableCounts);
		Map<String, Long> late = new TreeMap<>();
		// A listener registered with true gets the current count of every class, including the -1
		// for Thread.
		tracker.getListenerManager().register((ResourceListener) late::put, true);
		assertEquals(Map.of(Runnable.class.getName(), 1L, AutoCloseable.class.getName(), 1L, Thread.class.getName(), -1L), late);
	}

	@Test
	void anInitialTriggerRunsOnlyForListenersOfItsOwnInterface() {
		ListenerManager manager = new ListenerManager();
		manager.registerInitialTrigger(CountListener.class, (InitialListenerTrigger<CountListener>) l -> l.count("initial", 0));
		manager.registerInitialTrigger(NameListener.class, (InitialListenerTrigger<NameListener>) l -> l.name("initial"));
		List<String> calls = new ArrayList<>();

		// Each listener gets only the initial trigger of its own interface, in registration order.
		manager.register((CountListener) (name, n) -> calls.add(name + n), true);
		manager.register((NameListener) calls::add, true);

		assertEquals(List.of("initial0", "initial"), calls);
	}
}
