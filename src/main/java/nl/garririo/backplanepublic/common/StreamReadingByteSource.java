package nl.garririo.backplanepublic.common;

import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Reads a StreamSource while it is being written: a reader that reaches the written end waits on
 * a write latch until more bytes come, and sees the end of the stream only once writing is done
 * (or the source is closed).
 */
public class StreamReadingByteSource extends ByteSource {

	private final StreamSource source;

	public StreamReadingByteSource(StreamSource source) {
		this.source = source;
	}

	@Override
	public InputStream openStream() throws IOException {
		return new InputStream() {
			private long position = 0;

			@Override
			public int read() throws IOException {
				byte[] b = new byte[1];
				return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				if (len == 0)
					return 0;
				while (true) {
					// The latch is registered before reading, so a write in between still counts
					// it down; the wait is timed all the same.
					CountDownLatch latch = new CountDownLatch(1);
					source.registerWriteLatch(latch, position);
					try {
						boolean done = source.writingIsDone();
						int read = source.read(position, b, off, len);
						if (read > 0) {
							position += read;
							return read;
						}
						if (done || !source.isOpen())
							return -1;
						latch.await(100, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						throw new InterruptedIOException();
					} finally {
						source.unregisterWriteLatch(latch);
					}
				}
			}
		};
	}
}
