/*
 * Exposes a URL as a Stream: the key and name feed the JSON descriptor, the name and MIME type
 * form the metadata, and each ByteSource reaches the URL on its own.
 */
package nl.garririo.backplanepublic.common;

import com.google.common.base.Optional;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A stream whose bytes are read from a URL each time it is opened.
 */
public class UrlStreamDescriptor extends StreamDescriptor implements Stream {

	private final StreamMetaData streamMetaData;
	private final URL url;
	private final long contentLength;

	public UrlStreamDescriptor(String key, String name, String mimeType, URL url, long contentLength) {
		super(key, name);
		this.streamMetaData = new StreamMetaData(name, mimeType);
		this.url = url;
		this.contentLength = contentLength;
	}

	@Override
	public StreamMetaData getStreamMetaData() {
		return streamMetaData;
	}

	@Override
	public ByteSource getByteSource() {
		// Each call returns a new ByteSource, but all of them share the same URL and length.
		return new ByteSource() {
			@Override
			public InputStream openStream() throws IOException {
				return url.openStream();
			}

			@Override
			public Optional<Long> sizeIfKnown() {
				// A negative contentLength means the size is unknown, so -1 gives absent, while 0
				// reports an empty stream.
				return contentLength >= 0 ? Optional.of(contentLength) : Optional.absent();
			}
		};
	}
}
