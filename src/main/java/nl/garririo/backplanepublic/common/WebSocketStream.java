package nl.garririo.backplanepublic.common;

import com.google.common.io.ByteSource;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import nl.miderel.bimworks.storage.PutArgs;
import nl.miderel.bimworks.storage.UnmetDurabilityScopeStorageBackendException;
import nl.miderel.bimworks.storage.WriteSlotInterface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File-backed stream filled by numbered chunks. It can be read while it is still being written;
 * readers block on latches until new bytes arrive.
 */
public class WebSocketStream implements Stream, Closeable, StreamSource {

	private static final Logger LOGGER = LoggerFactory.getLogger(WebSocketStream.class);
	private long start;
	private RandomAccessFile randomAccessFile;
	private volatile long writePosition = 0;
	private volatile int lastWriteSequence = -1;
	private volatile long totalBytes;
	private volatile boolean writingDone;
	private String key;
	private StreamMetaData streamMetaData;
	final private Set<CountDownLatch> writeLatches = new HashSet<CountDownLatch>();

	private volatile boolean isOpen = true;

	/**
	 * Static, so it counts closes across all instances. It is only used for the log line.
	 */
	private static volatile int closed;
	
	private WriteSlotInterface writeSlot;

	public WebSocketStream(StreamManager streamManager, PutArgs putArgs, String key, StreamMetaData streamMetaData)  {
		this.key = key;
		this.streamMetaData = streamMetaData;
		try {
			writeSlot = streamManager.getStorageManager().createWriteSlot(Paths.get(getKey()), false, putArgs);
			randomAccessFile = new RandomAccessFile(writeSlot.getPath().toFile(), "rw");
		} catch (FileNotFoundException e) {
			throw new UncheckedIOException(e);
		} catch (UnmetDurabilityScopeStorageBackendException e) {
			throw new IllegalStateException(e);
		}
		start = System.nanoTime();
	}

	/**
	 * Chunks must arrive with sequence numbers 0, 1, 2, and so on, one higher each time. A gap or
	 * repeat is printed and the chunk is dropped rather than thrown to the caller. A failed disk
	 * write is thrown as UncheckedIOException and uses up no sequence number, so the chunk can be
	 * sent again.
	 */
	public void write(int sequence, ByteBuffer byteBuffer, int position, int length) {
		try {
			if (sequence != lastWriteSequence + 1)
				throw new IOException("Unexpected sequence ID (got " + sequence + ", expected " + (lastWriteSequence + 1) + ")");
			
			// Writes and reads share the file pointer, so the seek and the write must happen under
			// the same lock.
			synchronized (this) {
				try {
					randomAccessFile.seek(writePosition);
					randomAccessFile.write(byteBuffer.array(), position, length);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
				writePosition += length;
				
				// Empty chunks do not wake readers, since there is nothing new to read.
				if (length > 0) {
					synchronized (writeLatches) {
						for (CountDownLatch latch : writeLatches) {
							latch.countDown();
						}
					}
				}
			}
			lastWriteSequence++;

			
		} catch (IOException e) {
			e.printStackTrace();
		}
			
	}

	public ByteSource getByteSource() {
		return new StreamReadingByteSource(this);
	}

	@Override
	public void close() throws IOException {
		closed++;
		LOGGER.info("Closed WSS: " + closed);
		
		// Cleared before the latches are released, so a woken reader sees the stream as closed.
		// registerWriteLatch also releases late registrations at once.
		isOpen  = false;
		synchronized (writeLatches) {
			for (CountDownLatch latch : writeLatches) {
				latch.countDown();
			}					
		}
		randomAccessFile.close();
		try {
			writeSlot.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Records the final length, then reopens the file read-only so it stays readable after the
	 * writer finishes.
	 */
	public void writingDone(int sequence) throws IOException {
		totalBytes = writePosition;
		writingDone = true;
		
		synchronized (this) {
			randomAccessFile.close();
			randomAccessFile = new RandomAccessFile(writeSlot.getPath().toFile(), "r");
		}
		
		if (sequence != lastWriteSequence + 1)
			throw new IOException("Unexpected sequence ID (got " + sequence + ", expected " + (lastWriteSequence + 1) + ")");
		
		synchronized (writeLatches) {
			for (CountDownLatch latch : writeLatches) {
				latch.countDown();
			}					
		}
	}

	@Override
	public boolean isOpen() {
		return isOpen;
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public StreamMetaData getStreamMetaData() {
		return streamMetaData;
	}

	/**
	 * Uses up a sequence number without writing any bytes.
	 */
	public void writeNull(int sequence) {
		lastWriteSequence++;
	}

	public long getWritePosition() {
		return writePosition;
	}

	@Override
	public boolean writingIsDone() {
		return writingDone;
	}

	/**
	 * Adding the latch before checking the position means a write that happens in between still
	 * counts it down. If bytes beyond the reader's position already exist (reader at 100,
	 * writePosition 150), or writing is done, or the stream is closed, the reader is released at
	 * once.
	 */
	@Override
	public void registerWriteLatch(CountDownLatch latch, long position) {
		if (!isOpen) {
			latch.countDown();
			return;
		}
		synchronized (writeLatches) {
			writeLatches.add(latch);
		}
		
		if (position != writePosition || writingDone || !isOpen) {
			latch.countDown();
		}
	}
	
	@Override
	public void unregisterWriteLatch(CountDownLatch latch) {
		synchronized (writeLatches) {
			writeLatches.remove(latch);
		}
	}

	/**
	 * Shares the file pointer with write, hence the lock. Returns -1 once the position is at the
	 * end of what has been written.
	 */
	@Override
	public int read(long position, byte[] b, int off, int len) throws IOException {
		synchronized (this) {
			randomAccessFile.seek(position);
			return randomAccessFile.read(b, off, len);
		}
	}
	
}
