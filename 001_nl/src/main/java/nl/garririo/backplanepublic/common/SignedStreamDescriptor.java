package nl.garririo.backplanepublic.common;

import java.nio.file.Path;
import java.time.LocalDateTime;

/**
 * Descriptor of a file offered under a generated key until the expiration time.
 */
public class SignedStreamDescriptor extends StreamDescriptor {

	private final Path path;
	private final LocalDateTime expirationTime;

	public SignedStreamDescriptor(String key, Path path, LocalDateTime expirationTime, StreamMetaData streamMetaData) {
		super(key, streamMetaData != null ? streamMetaData.getFilename() : null);
		this.path = path;
		this.expirationTime = expirationTime;
	}
}
