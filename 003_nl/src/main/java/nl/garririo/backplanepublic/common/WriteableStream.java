package nl.garririo.backplanepublic.common;

import com.google.common.io.ByteSource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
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

/**
 * This is an output stream backed by a file in a storage write slot. Readers may read what has
 * been written so far while writing continues, and every latch they register is counted down on
 * each write.
 */
public class WriteableStream extends OutputStream implements Stream, StreamSource {
    private static final Logger LOGGER = LoggerFactory.getLogger(WriteableStream.class);
    private String key;
    private StreamMetaData streamMetaData;
    private RandomAccessFile dos;
    private long writePosition = 0;
    private volatile boolean writingDone;
    private final Set<CountDownLatch> latches = new HashSet<>();
    private WriteSlotInterface writeSlot;

    public WriteableStream(StreamManager streamManager, String key, StreamMetaData streamMetaData) {
        this.key = key;
        this.streamMetaData = streamMetaData;
        try {
            // The slot uses JVM durability scope. If creating it or opening the file fails, the
            // error is only printed and the stream is left without a file.
            writeSlot = streamManager.getStorageManager().createWriteSlot(Paths.get(getKey()), false, PutArgs.of(DurabilityScope.JVM));
            dos = new RandomAccessFile(writeSlot.getPath().toFile(), "rw");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnmetDurabilityScopeStorageBackendException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ByteSource getByteSource() {
        return new StreamReadingByteSource(this);
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public StreamMetaData getStreamMetaData() {
        return streamMetaData;
    }

    @Override
    public void write(int b) throws IOException {
        // The seek is needed because read() moves the same file pointer; both lock on this.
        synchronized(this) {
            dos.seek(writePosition);
            dos.write(b);
            writePosition += 1;
            synchronized (latches) {
                for (CountDownLatch latch : latches) {
                    latch.countDown();
                }
            }
        }
    }

    public void write(byte[] bytes, int offset, int length) throws IOException {
        synchronized(this) {
            dos.seek(writePosition);
            dos.write(bytes, offset, length);
            writePosition += length;
            // Zero-length writes advance nothing and wake no one.
            if (length > 0) {
                synchronized (latches) {
                    for (CountDownLatch latch : latches) {
                        latch.countDown();
                    }
                }
            }
        }
    }

    @Override
    public void close() throws IOException {
        // writingDone is set before the file is swapped. The swap happens under the lock, so
        // read() never sees the closed handle.
        writingDone = true;
        synchronized(this) {
            dos.close();
            // The file is reopened read-only so read() keeps working after the writer closes.
            dos = new RandomAccessFile(writeSlot.getPath().toFile(), "r");
        }
        try {
            writeSlot.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public StreamDescriptor getReadableStreamDescriptor() {
        return new LocalStreamDescriptor(key, null);
    }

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
     * afterMinSize is not consulted: the latch counts down once per non-empty write, whatever its
     * size.
     */
    @Override
    public void registerWriteLatch(CountDownLatch latch, long afterMinSize) {
        synchronized (latches) {
            latches.add(latch);
        }
    }

    @Override
    public void unregisterWriteLatch(CountDownLatch latch) {
        synchronized (latches) {
            latches.remove(latch);
        }
    }

    @Override
    public int read(long position, byte[] buffer, int offset, int length) throws IOException {
        // Reads at an absolute position and returns -1 at end of file, as RandomAccessFile.read
        // does.
        synchronized(this) {
            dos.seek(position);
            return dos.read(buffer, offset, length);
        }
    }
    @Override
    public boolean isOpen() {
        // This reports open even after close().
        return true;
    }
}
