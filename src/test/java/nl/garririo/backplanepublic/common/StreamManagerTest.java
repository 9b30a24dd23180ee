package nl.garririo.backplanepublic.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import nl.garririo.backplane.LocalStorageManager;
import nl.miderel.bimworks.storage.DurabilityScope;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamManagerTest {

	@TempDir
	Path folder;

	@Test
	void aWaitingReaderGetsTheBytesAndAKeyIsRegisteredOnce() throws Exception {
		StreamManager streamManager = new StreamManager(new LocalStorageManager().chroot(folder), DurabilityScope.JVM);
		byte[] bytes = "ISO-10303-21;".getBytes(StandardCharsets.UTF_8);
		CompletableFuture<byte[]> reader = CompletableFuture.supplyAsync(() -> {
			try {
				return streamManager.getSource("model", 10, TimeUnit.SECONDS).read();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		Thread.sleep(100);

		streamManager.registerStream("model", new ByteArrayInputStream(bytes));

		assertArrayEquals(bytes, reader.get(10, TimeUnit.SECONDS));
		assertThrows(StreamAlreadyRegisteredException.class, () -> streamManager.registerStream("model", new ByteArrayInputStream(bytes)));
	}
}
