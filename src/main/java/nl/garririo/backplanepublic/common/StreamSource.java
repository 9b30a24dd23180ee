package nl.garririo.backplanepublic.common;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * The reading side of a stream that may still be written. A registered write latch is counted
 * down when new bytes arrive (or, depending on the source, when writing ends).
 */
public interface StreamSource {

	long getWritePosition();

	boolean writingIsDone();

	boolean isOpen();

	void registerWriteLatch(CountDownLatch latch, long position);

	void unregisterWriteLatch(CountDownLatch latch);

	/**
	 * Reads up to len bytes at position; -1 when nothing has been written there (yet).
	 */
	int read(long position, byte[] b, int off, int len) throws IOException;
}
