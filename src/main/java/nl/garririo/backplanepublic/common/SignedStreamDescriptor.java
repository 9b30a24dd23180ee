package nl.garririo.backplanepublic.common;

import java.nio.file.Path;
import java.time.LocalDateTime;

/**
 * Descriptor of a file offered under a generated key until an expiration time; only the key and
 * file name are sent.
 */
public class SignedStreamDescriptor extends StreamDescriptor {

	public SignedStreamDescriptor(String key, Path path, LocalDateTime expirationTime, StreamMetaData streamMetaData) {
		super(key, streamMetaData != null ? streamMetaData.getFilename() : null);
	}
}
