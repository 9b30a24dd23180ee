package nl.garririo.backplanepublic.common.utils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.digest.DigestUtils;

public class HashingUtils {
	private static final int PARTIAL_LENGTH = 1024 * 1024;

	/**
	 * Hex SHA-256 of the first MiB of the stream (of all of it when shorter). The stream is left
	 * open, positioned after the bytes read.
	 */
	public static String extractPartialSha256(InputStream in) throws IOException {
		return DigestUtils.sha256Hex(in.readNBytes(PARTIAL_LENGTH));
	}
}
