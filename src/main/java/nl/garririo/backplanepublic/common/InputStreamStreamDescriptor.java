package nl.garririo.backplanepublic.common;

import com.google.common.base.Optional;
import com.google.common.io.ByteSource;

import java.io.InputStream;

/**
 * A stream over an InputStream handed in by the caller. The InputStream can be read only once, so
 * only the first opening of the byte source gets all the bytes.
 */
public class InputStreamStreamDescriptor extends StreamDescriptor implements Stream {

	private final StreamMetaData streamMetaData;
	private final long size;
	private final InputStream inputStream;

	public InputStreamStreamDescriptor(String key, String mimeType, long size, String name, InputStream inputStream) {
		super(key, name);
		this.streamMetaData = new StreamMetaData(name, mimeType);
		this.size = size;
		this.inputStream = inputStream;
	}

	@Override
	public StreamMetaData getStreamMetaData() {
		return streamMetaData;
	}

	@Override
	public ByteSource getByteSource() {
		return new ByteSource() {
			@Override
			public InputStream openStream() {
				return inputStream;
			}

			@Override
			public Optional<Long> sizeIfKnown() {
				return size >= 0 ? Optional.of(size) : Optional.absent();
			}
		};
	}
}
