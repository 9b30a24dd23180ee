/*
 * Covers support code used by storage: error-code lookup by number, the ordering of durability
 * scopes, StorageRequirements read from JSON with its fallbacks, BinaryUtils encoding to buffers
 * and channels, and a SHA-256 taken over only the first mebibyte of a stream. The tests are
 * independent; folder is a fresh temporary directory that JUnit provides for the tests that use
 * files.
 */
package nl.miderel.bimworks.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.UUID;

import nl.garririo.backplane.appbase.library.DefaultErrorCode;
import nl.garririo.backplanepublic.common.utils.BinaryUtils;
import nl.garririo.backplanepublic.common.utils.HashingUtils;
import nl.miderel.bimworks.actions.BimWorksErrorCode;
import nl.miderel.bimworks.runner.conf.StorageRequirements;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CodesAndConfigurationTest {

	@TempDir
	Path folder;

	@Test
	void errorCodesAreFoundByTheirNumber() {
		assertEquals(DefaultErrorCode.FILE_ALREADY_EXISTS, DefaultErrorCode.fromCode(29));
		assertEquals(DefaultErrorCode.NON_UNIQUE, DefaultErrorCode.fromCode(47));
		// A number with no matching code gives null rather than an exception.
		assertNull(DefaultErrorCode.fromCode(0));
		assertEquals(BimWorksErrorCode.INVALID_QID, BimWorksErrorCode.fromCode(61));
		assertEquals(BimWorksErrorCode.VALIDATION_EXCEPTION, BimWorksErrorCode.fromCode(62));
		assertEquals(BimWorksErrorCode.MODEL_NOT_FOUND, BimWorksErrorCode.fromCode(45));
		assertNull(BimWorksErrorCode.fromCode(999));
		// Every code must map back to itself, so two constants sharing a number would fail this
		// loop.
		for (BimWorksErrorCode code : BimWorksErrorCode.values()) {
			assertEquals(code, BimWorksErrorCode.fromCode(code.getCode()));
		}
	}

	@Test
	void aScopeSatisfiesTheScopesDownItsChain() {
		// satisfies holds for the scope itself and for weaker ones down the chain: GLOBAL_ASYNC
		// covers SYSTEM_REBOOT and TMP but not GLOBAL_SYNC, and JVM does not cover SYSTEM_UPTIME.
		assertTrue(DurabilityScope.GLOBAL_ASYNC.satisfies(DurabilityScope.SYSTEM_REBOOT));
		assertTrue(DurabilityScope.GLOBAL_ASYNC.satisfies(DurabilityScope.TMP));
		assertFalse(DurabilityScope.GLOBAL_ASYNC.satisfies(DurabilityScope.GLOBAL_SYNC));
		assertTrue(DurabilityScope.GLOBAL_SYNC.satisfies(DurabilityScope.GLOBAL_SYNC));
		assertFalse(DurabilityScope.JVM.satisfies(DurabilityScope.SYSTEM_UPTIME));
		assertFalse(DurabilityScope.GLOBAL_ASYNC.isSync());
	}

	@Test
	void storageRequirementsAreReadFromJson() throws Exception {
		// The snake_case keys map to the getters. Under indexedmodels, types gives per-type scopes
		// and default covers every other type.
		StorageRequirements requirements = new ObjectMapper().readValue("{\"streams\":\"JVM\",\"query_cache\":\"SYSTEM_UPTIME\",\"voxel_data\":\"GLOBAL_ASYNC\","
				+ "\"indexedmodels\":{\"default\":\"TMP\",\"types\":{\"geometry\":\"GLOBAL_SYNC\"}}}", StorageRequirements.class);

		assertEquals(DurabilityScope.JVM, requirements.getStreams());
		assertEquals(DurabilityScope.SYSTEM_UPTIME, requirements.getQueryCache());
		assertEquals(DurabilityScope.GLOBAL_ASYNC, requirements.getVoxelData());
		assertEquals(DurabilityScope.GLOBAL_SYNC, requirements.getDurabilityScopeFor("geometry"));
		assertEquals(DurabilityScope.TMP, requirements.getDurabilityScopeFor("other"));

		StorageRequirements noDefault = new ObjectMapper().readValue("{\"indexedmodels\":{\"types\":{}}}", StorageRequirements.class);
		// With no default, unknown types fall back to GLOBAL_SYNC, while createDefault gives
		// SYSTEM_REBOOT instead.
		assertEquals(DurabilityScope.GLOBAL_SYNC, noDefault.getDurabilityScopeFor("other"));
		assertEquals(DurabilityScope.SYSTEM_REBOOT, StorageRequirements.createDefault().getDurabilityScopeFor("other"));
	}

	@Test
	void binaryUtilsWriteAndReadStringsIntsAndUuids() throws Exception {
		// A little-endian buffer of 64 bytes has room for both the string and the UUID.
		ByteBuffer buffer = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
		UUID uuid = UUID.randomUUID();
		// putString reports 10 bytes written for a text that is 6 bytes in UTF-8, since é takes
		// two bytes.
		assertEquals(10, BinaryUtils.putString(buffer, "héllo"));
		BinaryUtils.putUuid(uuid, buffer);
		// flip moves the buffer back to its start, so the values are read in the order they were
		// written.
		buffer.flip();
		assertEquals("héllo", BinaryUtils.readString(buffer));
		assertEquals(uuid, BinaryUtils.getUuid(buffer));
		assertEquals("wall", BinaryUtils.readString(BinaryUtils.toByteBufferAligned4("wall")));
		// intToBytes is little-endian: 1 becomes 1,0,0,0, and the round trip keeps the sign of -5.
		assertArrayEquals(new byte[] { 1, 0, 0, 0 }, BinaryUtils.intToBytes(1));
		assertEquals(-5, BinaryUtils.bytesToInt(BinaryUtils.intToBytes(-5)));

		try (SeekableByteChannel channel = Files.newByteChannel(folder.resolve("meta"), StandardOpenOption.CREATE, StandardOpenOption.READ,
				StandardOpenOption.WRITE)) {
			BinaryUtils.writeString(channel, "IfcWall");
			BinaryUtils.writeInt(channel, 42);
			// The channel is rewound before reading back, in the same order the values were
			// written.
			channel.position(0);
			assertEquals("IfcWall", BinaryUtils.readString(channel));
			assertEquals(42, BinaryUtils.readInt(channel));
		}
	}

	@Test
	void thePartialHashCoversOnlyTheFirstMebibyte() throws Exception {
		// The content is one mebibyte of zeros followed by 100 bytes of 7, so a hash of the whole
		// file would differ from a hash of the first mebibyte.
		byte[] content = new byte[1024 * 1024 + 100];
		Arrays.fill(content, content.length - 100, content.length, (byte) 7);
		Path file = Files.write(folder.resolve("model.ifc"), content);

		try (InputStream in = Files.newInputStream(file)) {
			String partial = HashingUtils.extractPartialSha256(in);
			assertEquals(DigestUtils.sha256Hex(Arrays.copyOf(content, 1024 * 1024)), partial);
			assertNotEquals(DigestUtils.sha256Hex(content), partial);
			// After the partial hash exactly the last 100 bytes remain, so the method reads no
			// further than the first mebibyte.
			assertEquals(100, in.readAllBytes().length);
		}
		byte[] small = "ISO-10303-21;".getBytes(StandardCharsets.UTF_8);
		// Input shorter than a mebibyte is hashed whole.
		assertEquals(DigestUtils.sha256Hex(small), HashingUtils.extractPartialSha256(new ByteArrayInputStream(small)));
	}
}
