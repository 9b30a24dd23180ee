package nl.garririo.backplanepublic.common;

import com.google.common.io.ByteSource;

/**
 * A registered stream: its key, its metadata and the bytes it serves.
 */
public interface Stream {

	String getKey();

	StreamMetaData getStreamMetaData();

	ByteSource getByteSource();
}
