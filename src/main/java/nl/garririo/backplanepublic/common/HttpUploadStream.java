/*
 * Serves the bytes of a registered stream, taken from a ByteSource handed in or read from a file
 * path, together with its key and metadata.
 */
package nl.garririo.backplanepublic.common;

import com.google.common.io.ByteSource;
import com.google.common.io.MoreFiles;

import java.nio.file.Path;

/**
 * A registered stream served from a ByteSource or a file.
 */
public class HttpUploadStream implements Stream {

	private final String key;
	private final ByteSource source;
	private final StreamMetaData streamMetaData;

	public HttpUploadStream(String key, ByteSource source, StreamMetaData streamMetaData) {
		this.key = key;
		this.source = source;
		this.streamMetaData = streamMetaData;
	}

	/**
	 * The file is not opened here: the byte source reads the path each time it is opened, so a
	 * missing file fails only when read.
	 */
	public HttpUploadStream(String key, Path path, StreamMetaData streamMetaData) {
		this(key, MoreFiles.asByteSource(path), streamMetaData);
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
	public ByteSource getByteSource() {
		return source;
	}
}
