/*
 * An OutputStream that appends bytes to a file in a storage write slot, while readers read the
 * same file through StreamReadingByteSource. The instance's monitor guards the RandomAccessFile,
 * so write and read calls take turns and each one seeks to its own offset. Readers wait for more
 * data by registering a CountDownLatch, and close and every nonempty write count all registered
 * latches down. close marks writing done, reopens the file read-only and closes the write slot, so
 * later writes fail on the read-only file while reads keep working.
 */
package nl.garririo.backplanepublic.common;

import com.google.common.io.ByteSource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import nl.miderel.bimworks.storage.DurabilityScope;
import nl.miderel.bimworks.storage.PutArgs;
import nl.miderel.bimworks.storage.UnmetDurabilityScopeStorageBackendException;
import nl.miderel.bimworks.storage.WriteSlotInterface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WriteableStream extends OutputStream implements Stream, StreamSource {

	private static final Logger LOGGER = LoggerFactory.getLogger(WriteableStream.class);
	private String key;
	private StreamMetaData streamMetaData;
	private RandomAccessFile randomAccessFile;
	/**
	 * Volatile so that getWritePosition returns the current length without taking the lock; it is
	 * changed only inside the monitor.
	 */
	private volatile long writePosition = 0;
	private volatile boolean writingDone;
	/**
	 * Guarded by its own monitor rather than this one, so registering a latch never waits on file
	 * I/O.
	 */
	private final Set<CountDownLatch> latches = new HashSet<CountDownLatch>();
	private WriteSlotInterface writeSlot;

	public WriteableStream(StreamManager streamManager, String key, StreamMetaData streamMetaData)  {
		this.key = key;
		this.streamMetaData = streamMetaData;
		try {
			// Always uses the JVM durability scope, not the scope configured on the manager.
			writeSlot = streamManager.getStorageManager().createWriteSlot(Paths.get(getKey()), false, PutArgs.of(DurabilityScope.JVM));
			randomAccessFile = new RandomAccessFile(writeSlot.getPath().toFile(), "rw");
		} catch (FileNotFoundException e) {
			throw new UncheckedIOException(e);
		} catch (UnmetDurabilityScopeStorageBackendException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public ByteSource getByteSource() {
		return new StreamReadingByteSource(this);
	}

	public String getKey() {
		return key;
	}

	public StreamMetaData getStreamMetaData() {
		return streamMetaData;
	}

	@Override
	public void write(int b) throws IOException {
		synchronized (this) {
			// Seeking first is needed because read moves the shared file pointer to a reader's
			// offset; without it the byte would land there.
			randomAccessFile.seek(writePosition);
			randomAccessFile.write(b);

			writePosition++;
			synchronized (latches) {
				for (CountDownLatch latch : latches) {
					latch.countDown();
				}
			}
		}
	}
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		synchronized (this) {
			randomAccessFile.seek(writePosition);
			randomAccessFile.write(b, off, len);
			writePosition += len;

			// A zero-length write wakes no reader because there is nothing new to read.
			if (len > 0) {
				synchronized (latches) {
					for (CountDownLatch latch : latches) {
						latch.countDown();
					}
				}
			}
		}
	}

	/**
	 * Marks writing as done before the file is reopened read-only, so readers can still fetch the
	 * written bytes afterward; then wakes the waiting readers.
	 */
	public void close() throws IOException {
		writingDone = true;
		// Logs at most the first 10 characters of the key.
		LOGGER.info("Writing done for " + getKey().substring(0, Math.min(10, getKey().length())));
		synchronized (this) {
			randomAccessFile.close();
			randomAccessFile = new RandomAccessFile(writeSlot.getPath().toFile(), "r");
		}
		synchronized (latches) {
			for (CountDownLatch latch : latches) {
				latch.countDown();
			}
		}
		
		// A failure to close the slot is only printed; the stream stays done and readable.
		try {
			writeSlot.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public StreamDescriptor getReadableStreamDescriptor() {
		return new LocalStreamDescriptor(key, null);
	}

	/**
	 * Same value as getWritePosition.
	 */
	public long getBytesWritten() {
		return writePosition;
	}

	@Override
	public long getWritePosition() {
		return writePosition;
	}

	@Override
	public boolean writingIsDone() {
		return writingDone;
	}

	/**
	 * The position is ignored. The latch is counted down by a later write or by close, and at once
	 * when writing is already done.
	 */
	@Override
	public void registerWriteLatch(CountDownLatch latch, long position) {
		synchronized (latches) {
			latches.add(latch);
		}
		if (writingDone) {
			latch.countDown();
		}
	}

	@Override
	public void unregisterWriteLatch(CountDownLatch latch) {
		synchronized (latches) {
			latches.remove(latch);
		}
	}

	@Override
	public int read(long pos, byte[] b, int off, int len) throws IOException {
		synchronized (this) {
			randomAccessFile.seek(pos);
			return randomAccessFile.read(b, off, len);
		}
	}

	@Override
	public boolean isOpen() {
		// Always true, even after close; completion shows only through writingIsDone.
		return true;
	}

}
