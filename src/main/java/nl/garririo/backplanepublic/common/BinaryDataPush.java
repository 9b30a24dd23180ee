/*
 * Binary update whose payload is a ByteBuffer; it supplies the data part of the length-prefixed
 * layout that BinaryUpdate reads and writes, and always reports BINARY_DATA_PUSH whatever a parsed
 * header said.
 */
package nl.garririo.backplanepublic.common;

import java.nio.ByteBuffer;
import java.util.UUID;

public class BinaryDataPush extends BinaryUpdate {

	/**
	 * Has no initializer, so the buffer that setData assigns while the BinaryUpdate byte-array
	 * constructor runs is kept.
	 */
	private ByteBuffer byteBuffer;

	public BinaryDataPush(UUID uuid, ByteBuffer byteBuffer) {
		super(uuid);
		this.byteBuffer = byteBuffer;
	}

	public BinaryDataPush(byte[] bytes) {
		super(bytes);
	}

	public BinaryDataPush(UUID id, String subType, ByteBuffer byteBuffer) {
		super(id, subType);
		this.byteBuffer = byteBuffer;
	}

	@Override
	public ResponseType getResponseType() {
		return ResponseType.BINARY_DATA_PUSH;
	}

	public byte[] getBytes() {
		return byteBuffer.array();
	}

	public ByteBuffer getByteBuffer() {
		return byteBuffer;
	}

	@Override
	public void setData(byte[] bytes) {
		byteBuffer = ByteBuffer.wrap(bytes);
	}

	public String toString() {
		return "BinaryDataPush: " + byteBuffer.capacity() + " bytes";
	}

	@Override
	public void writeBytes(ByteBuffer target) {
		// Rewinds first so the whole buffer is copied; put then moves this buffer's position to
		// its limit.
		byteBuffer.position(0);
		target.putInt(byteBuffer.capacity());
		target.put(byteBuffer);
	}

	@Override
	public int getInternalSize() {
		return byteBuffer.capacity();
	}

}
