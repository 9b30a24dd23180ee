package nl.garririo.backplane;

import java.nio.ByteBuffer;

/**
 * Holds the bytes a transport answers to an execute call.
 */
public class ByteBufferHolder {

	private final ByteBuffer byteBuffer;

	public ByteBufferHolder(ByteBuffer byteBuffer) {
		this.byteBuffer = byteBuffer;
	}

	public ByteBuffer getByteBuffer() {
		return byteBuffer;
	}
}
