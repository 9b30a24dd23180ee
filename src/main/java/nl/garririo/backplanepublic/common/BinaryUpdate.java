/*
 * Base for updates sent in a binary layout of four length-prefixed fields: the response type name,
 * the subtype, the id as UUID text, and the data, each as a 4-byte int length followed by that
 * many bytes. The byte-array constructor and create both parse this layout little-endian.
 * toMessageBytes builds it from getBytes, while getSize and writeTo size and write it through the
 * subclass's getInternalSize and writeBytes. The debug flag lives only in memory and is not part
 * of the layout.
 */
package nl.garririo.backplanepublic.common;

import com.google.common.base.Charsets;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public abstract class BinaryUpdate implements UpdateInterface {

	private UUID id;
	private boolean debug;
	private ResponseType responseType;
	private String subType;
	
	public BinaryUpdate(UUID id, String subType) {
		this.id = id;
		this.subType = subType;
	}

	public BinaryUpdate(UUID id) {
		this.id = id;
	}

	/**
	 * Calls the subclass's setData last, before the subclass's own field initializers and
	 * constructor body run.
	 */
	public BinaryUpdate(byte[] bytes) {
		ByteBuffer byteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		byte[] responseTypeBytes = readLengthPrefixed(byteBuffer);
		responseType = ResponseType.valueOf(new String(responseTypeBytes, Charsets.UTF_8));

		byte[] subTypeBytes = readLengthPrefixed(byteBuffer);
		subType = new String(subTypeBytes, Charsets.UTF_8);

		byte [] uuidBytes = readLengthPrefixed(byteBuffer);
		id = UUID.fromString(new String(uuidBytes, Charsets.UTF_8));

		byte [] data = readLengthPrefixed(byteBuffer);
		setData(data);
	}

	/**
	 * Reads an int length and then that many bytes: 03 00 00 00 followed by three bytes returns
	 * those three and moves the position by seven. A negative or too large length throws
	 * BufferUnderflowException before any array is allocated.
	 */
	private static byte[] readLengthPrefixed(ByteBuffer byteBuffer) {
		int length = byteBuffer.getInt();
		if (length < 0 || length > byteBuffer.remaining()) {
			throw new BufferUnderflowException();
		}
		byte[] result = new byte[length];
		byteBuffer.get(result);
		return result;
	}

	@Override
	public ResponseType getResponseType() {
		return responseType;
	}

	@Override
	public String getSubType() {
		return subType;
	}

	public abstract void setData(byte[] bytes);

	@Override
	public UUID getId() {
		return id;
	}

	public int getSize() {
		byte [] responseTypeBytes = getResponseType().name().getBytes(Charsets.UTF_8);
		byte [] subTypeBytes = getSubType().getBytes(Charsets.UTF_8);
		byte [] uuidBytes = getId().toString().getBytes(Charsets.UTF_8);
		// Example: type BINARY_DATA_PUSH (16 bytes), subtype "a" (1), UUID text (always 36) and 10
		// data bytes give 4+16+4+1+4+36+4+10 = 79.
		return 4+responseTypeBytes.length+4+subTypeBytes.length+4+uuidBytes.length+4+getInternalSize();
	}

	/**
	 * Length ints use the byte order of the caller's buffer, and writeBytes has to write the
	 * data's own length prefix, as getSize counts four bytes for it.
	 */
	public void writeTo(ByteBuffer byteBuffer) {
		byte [] responseTypeBytes = getResponseType().name().getBytes(Charsets.UTF_8);
		byte [] subTypeBytes = getSubType().getBytes(Charsets.UTF_8);
		byte [] uuidBytes = getId().toString().getBytes(Charsets.UTF_8);
		byteBuffer.putInt(responseTypeBytes.length);
		byteBuffer.put(responseTypeBytes);
		byteBuffer.putInt(subTypeBytes.length);
		byteBuffer.put(subTypeBytes);
		byteBuffer.putInt(uuidBytes.length);
		byteBuffer.put(uuidBytes);
		writeBytes(byteBuffer);
	}
	
	public abstract int getInternalSize();

	public abstract void writeBytes(ByteBuffer byteBuffer);

	@Override
	public byte [] toMessageBytes() {
		int size = 0;
		byte [] responseTypeBytes = getResponseType().name().getBytes(Charsets.UTF_8);
		byte [] subTypeBytes = getSubType().getBytes(Charsets.UTF_8);
		byte [] uuidBytes = getId().toString().getBytes(Charsets.UTF_8);
		byte [] data = getBytes();
		size = 4+responseTypeBytes.length+4+subTypeBytes.length+4+uuidBytes.length+4+data.length;
		ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(responseTypeBytes.length);
		buffer.put(responseTypeBytes);
		buffer.putInt(subTypeBytes.length); 
		buffer.put(subTypeBytes);
		buffer.putInt(uuidBytes.length);
		buffer.put(uuidBytes);
		buffer.putInt(data.length);
		buffer.put(data);
		return buffer.array();
	}

	public abstract byte[] getBytes();

	/**
	 * Parses the header without building an instance first; only BINARY_DATA_PUSH yields an
	 * object, and any other type returns null.
	 */
	public static UpdateInterface create(byte[] bytes) {
		ByteBuffer byteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		byte[] responseTypeBytes = readLengthPrefixed(byteBuffer);
		ResponseType type = ResponseType.valueOf(new String(responseTypeBytes, Charsets.UTF_8));
		String subType = new String(readLengthPrefixed(byteBuffer), Charsets.UTF_8);
		byte[] uuidBytes = readLengthPrefixed(byteBuffer);
		UUID uuid = UUID.fromString(new String(uuidBytes, Charsets.UTF_8));
		byte [] data = readLengthPrefixed(byteBuffer);

		switch (type) {
		case BINARY_DATA_PUSH:
			return new BinaryDataPush(uuid, subType, ByteBuffer.wrap(data));
		default:
			return null;
		}
	}

	@Override
	public boolean isDebug() {
		return debug;
	}

	@Override
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

}
