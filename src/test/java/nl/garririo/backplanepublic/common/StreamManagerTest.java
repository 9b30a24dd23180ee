/*
 * Tests StreamManager, which keeps streams under string keys inside a chrooted
 * LocalStorageManager. A reader may ask for a key before it exists and then blocks until the key
 * is registered or its timeout runs out. Writeable streams can be read while they are still being
 * written, and WebSocketStream puts numbered chunks in order. Registering a key that is already
 * taken throws StreamAlreadyRegisteredException, and an unknown or removed key throws
 * StreamNotFoundException. Each test builds its own manager over the temporary folder.
 */
package nl.garririo.backplanepublic.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.io.ByteSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import nl.garririo.backplane.LocalStorageManager;
import nl.miderel.bimworks.storage.DurabilityScope;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamManagerTest {

	@TempDir
	Path folder;

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Reads on another thread so the test thread can keep writing; checked exceptions are wrapped
	 * so they surface through the future.
	 */
	private static CompletableFuture<byte[]> readAsync(ByteSource source) {
		return CompletableFuture.supplyAsync(() -> {
			try {
				return source.read();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	void aWaitingReaderGetsTheBytesAndAKeyIsRegisteredOnce() throws Exception {
		StreamManager streamManager = new StreamManager(new LocalStorageManager().chroot(folder), DurabilityScope.JVM);
		byte[] bytes = "ISO-10303-21;".getBytes(StandardCharsets.UTF_8);
		// The reader starts before the key exists and waits up to 10 seconds for it to be
		// registered.
		CompletableFuture<byte[]> reader = CompletableFuture.supplyAsync(() -> {
			try {
				return streamManager.getSource("model", 10, TimeUnit.SECONDS).read();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// The pause makes it likely that the reader is already waiting when the key is registered.
		Thread.sleep(100);

		streamManager.registerStream("model", new ByteArrayInputStream(bytes));

		assertArrayEquals(bytes, reader.get(10, TimeUnit.SECONDS));
		// The key stays taken after being read, so registering it again is refused.
		assertThrows(StreamAlreadyRegisteredException.class, () -> streamManager.registerStream("model", new ByteArrayInputStream(bytes)));
	}

	@Test
	void aWriteableStreamIsReadWhileItIsWrittenUnderNestedChroots() throws Exception {
		StreamManager streamManager = new StreamManager(new LocalStorageManager().chroot(folder).chroot(Paths.get("inner")), DurabilityScope.JVM);
		WriteableStream stream = streamManager.createWriteableStream(new StreamMetaData("out.txt", "text/plain"));
		// The source is taken before any write, and reading it blocks until the stream is closed.
		CompletableFuture<byte[]> reader = readAsync(streamManager.getSource(stream.getKey()));

		stream.write(bytes("first "));
		Thread.sleep(150);
		// After 150 ms the reader is still blocked, so a read does not stop at the current write
		// position while the stream is open.
		assertFalse(reader.isDone());
		stream.write('+');
		stream.write(bytes("second"));
		CountDownLatch atTheEnd = new CountDownLatch(1);
		// The latch waits for the current write position; the assertion after close shows that
		// closing counts it down.
		stream.registerWriteLatch(atTheEnd, stream.getWritePosition());
		stream.close();
		assertEquals(0, atTheEnd.getCount());

		assertArrayEquals(bytes("first +second"), reader.get(10, TimeUnit.SECONDS));
		// The file lies under folder/inner/key, so the two nested chroots resolve one inside the
		// other.
		assertArrayEquals(bytes("first +second"), Files.readAllBytes(folder.resolve("inner").resolve(stream.getKey())));
	}

	@Test
	void aWebSocketStreamTakesChunksInSequenceAndEndsAfterWritingDone() throws Exception {
		StreamManager streamManager = new StreamManager(new LocalStorageManager().chroot(folder), DurabilityScope.JVM);
		WebSocketStream stream = streamManager.createStreamWriter("upload", new StreamMetaData("a.ifc", null));
		CompletableFuture<byte[]> reader = readAsync(streamManager.getSource("upload"));

		// Chunk 0 takes 4 bytes from offset 2 of "xxHEAD", which is "HEAD".
		stream.write(0, ByteBuffer.wrap(bytes("xxHEAD")), 2, 4);
		// This chunk 2 arrives before chunk 1, and the final bytes contain no "dropped", so it
		// never reaches the output.
		stream.write(2, ByteBuffer.wrap(bytes("dropped")), 0, 7);
		// writeNull fills sequence number 1 with no bytes, so the chunk 2 that follows can come
		// next in order.
		stream.writeNull(1);
		stream.write(2, ByteBuffer.wrap(bytes("-BODY")), 0, 5);
		Thread.sleep(150);
		assertFalse(reader.isDone());
		// writingDone(3) gives the chunk count, 0 to 2, and only then does the reader finish with
		// "HEAD-BODY".
		stream.writingDone(3);

		assertArrayEquals(bytes("HEAD-BODY"), reader.get(10, TimeUnit.SECONDS));
		assertSame(stream, streamManager.getStreamWriter("upload"));
		// Once writing is done, a different chunk count throws IOException and a later chunk
		// throws UncheckedIOException.
		assertThrows(IOException.class, () -> stream.writingDone(7));
		assertThrows(UncheckedIOException.class, () -> stream.write(3, ByteBuffer.wrap(bytes("late")), 0, 4));
	}

	@Test
	void registeredSourcesGiveTheirBytesAndRemovedOrUnknownKeysAreNotFound() throws Exception {
		StreamManager streamManager = new StreamManager(new LocalStorageManager().chroot(folder), DurabilityScope.JVM);
		Path file = Files.write(folder.resolve("file.txt"), bytes("from a file"));
		// Four ways to register: a file path, a ByteSource with metadata, a URL descriptor and an
		// InputStream descriptor.
		streamManager.registerStream("path", file, null);
		streamManager.registerStream("source", ByteSource.wrap(bytes("from a source")), new StreamMetaData("s.txt", "text/plain"));
		// The URL points at the same file, and 11 is the byte length of "from a file".
		streamManager.putStream(new UrlStreamDescriptor("url", "file.txt", "text/plain", file.toUri().toURL(), 11));
		// 5 is the byte length of "input".
		streamManager.putStream(new InputStreamStreamDescriptor("in", "text/plain", 5, "in.txt", new ByteArrayInputStream(bytes("input"))));

		assertArrayEquals(bytes("from a file"), streamManager.getSource("path").read());
		assertArrayEquals(bytes("from a source"), streamManager.getSource("source").read());
		assertArrayEquals(bytes("from a file"), streamManager.getSource("url").read());
		assertArrayEquals(bytes("input"), streamManager.getSource("in").read());

		streamManager.remove("path");
		assertFalse(streamManager.has("path"));
		assertThrows(StreamNotFoundException.class, () -> streamManager.getSource("path"));
		// Removing a key that is already gone also throws StreamNotFoundException.
		assertThrows(StreamNotFoundException.class, () -> streamManager.remove("path"));
		assertThrows(StreamNotFoundException.class, () -> streamManager.getStream("unknown"));
		// With a timeout, an unknown key ends in StreamNotFoundException after 50 ms instead of
		// blocking.
		assertThrows(StreamNotFoundException.class, () -> streamManager.getSource("unknown", 50, TimeUnit.MILLISECONDS));
		assertThrows(StreamAlreadyRegisteredException.class, () -> streamManager.registerStream("source", file, null));
	}

	@Test
	void aRemovedKeyIsAwaitedAgainAndAShortKeyedStreamClosesAndIsFoundByItsDescriptor() throws Exception {
		StreamManager streamManager = new StreamManager(new LocalStorageManager().chroot(folder), DurabilityScope.JVM);
		assertThrows(StreamNotFoundException.class, () -> streamManager.getSource("late", 50, TimeUnit.MILLISECONDS));
		streamManager.registerStream("late", ByteSource.wrap(bytes("late")), null);
		streamManager.remove("late");
		// After removal a timed lookup times out again, so a removed key behaves like one that was
		// never registered.
		assertThrows(StreamNotFoundException.class, () -> streamManager.getSource("late", 50, TimeUnit.MILLISECONDS));

		// The stream is built directly on the manager with a short key and then added with
		// putStream.
		WriteableStream stream = new WriteableStream(streamManager, "short", null);
		streamManager.putStream(stream);
		stream.write(bytes("short key"));
		stream.close();
		// The lookup goes through the stream's readable descriptor rather than through its key.
		assertArrayEquals(bytes("short key"), streamManager.getSource(stream.getReadableStreamDescriptor()).read());
	}
}
