/*
 * Wraps a latch that other code counts down. get blocks on it and returns null, and the timed get
 * turns an expired wait into TimeoutException.
 */
package nl.garririo.backplanepublic.client;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A future that is done when the latch reaches zero. It cannot be cancelled.
 */
public class CountdownCompletableFuture implements Future<Void> {

	private final CountDownLatch latch;

	public CountdownCompletableFuture(CountDownLatch latch) {
		this.latch = latch;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		return false;
	}

	@Override
	public boolean isCancelled() {
		return false;
	}

	@Override
	public boolean isDone() {
		return latch.getCount() == 0;
	}

	@Override
	public Void get() throws InterruptedException {
		latch.await();
		return null;
	}

	@Override
	public Void get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
		if (!latch.await(timeout, unit)) {
			// For example, timeout 5 with SECONDS gives the message "Not done after 5 SECONDS".
			throw new TimeoutException("Not done after " + timeout + " " + unit);
		}
		return null;
	}
}
