/*
 * Mutable RGBA colour held as four float channels. It converts to and from big-endian and
 * little-endian float streams, byte buffers, packed unsigned bytes, JSON and a hex string. Every
 * binary form uses the channel order r, g, b, a. Each static read method consumes that same order,
 * so pairing a write with the matching read restores the colour. The byte forms scale each channel
 * by 255, and from(byte[]) divides by 255 again.
 */
package nl.miderel.geometry.types;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.primitives.UnsignedBytes;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.google.common.io.LittleEndianDataOutputStream;
import nl.garririo.backplanepublic.common.Response;

public class Color4f {
	public static final Color4f BLACK = new Color4f(0,0,0,1);
	public static final Color4f RED = new Color4f(1,0,0,1);
	public static final Color4f BLUE = new Color4f(0,0,1,1);
	public static final Color4f PURPLE = new Color4f(0.5f,0,0.5f,1);
	
	public Color4f(float r, float g, float b, float a) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
	}

	public Color4f() {
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The raw float bits are hashed so that hashCode agrees with equals: 0.0f and -0.0f hash
		// differently, and NaN hashes consistently.
		result = prime * result + Float.floatToIntBits(a);
		result = prime * result + Float.floatToIntBits(b);
		result = prime * result + Float.floatToIntBits(g);
		result = prime * result + Float.floatToIntBits(r);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Color4f other = (Color4f) obj;
		// Comparing bits instead of using == makes NaN equal to itself and treats -0.0f and 0.0f
		// as different colours.
		if (Float.floatToIntBits(a) != Float.floatToIntBits(other.a))
			return false;
		if (Float.floatToIntBits(b) != Float.floatToIntBits(other.b))
			return false;
		if (Float.floatToIntBits(g) != Float.floatToIntBits(other.g))
			return false;
		if (Float.floatToIntBits(r) != Float.floatToIntBits(other.r))
			return false;
		return true;
	}

	/**
	 * Indices 0 to 3 map to r, g, b and a; any other index is ignored without an error.
	 */
	public void set(int idx, float value) {
		if (idx==0) r = value;
		else if (idx==1) g = value;
		else if (idx==2) b = value;
		else if (idx==3) a = value;
	}

	/**
	 * Fields default to 0, so new Color4f() is transparent black (a = 0) rather than BLACK.
	 */
	private float r;
	private float g;
	private float b;
	private float a;

	@JsonIgnore
	public boolean isBlack() {
		// This requires an exact match with opaque black, so a default-constructed colour returns
		// false because its alpha is 0.
		return this.r == 0 && this.g == 0 && this.b == 0 && this.a == 1;
	}

	public float getA() {
		return this.a;
	}

	public float getB() {
		return this.b;
	}

	public float getG() {
		return this.g;
	}

	public float getR() {
		return this.r;
	}

	@Override
	public String toString() {
		return this.r + ", " + this.g + ", " + this.b + ", " + this.a;
	}

	/**
	 * This writes 16 bytes as big-endian floats, which read(DataInput) can consume from a
	 * DataInputStream.
	 */
	public void write(DataOutputStream stream) throws IOException {
		stream.writeFloat(this.r);
		stream.writeFloat(this.g);
		stream.writeFloat(this.b);
		stream.writeFloat(this.a);
	}
	
	/**
	 * The byte order used is the buffer's current order, and the position advances by 16.
	 */
	public void write(ByteBuffer buffer) { 
        buffer.putFloat(this.r);
        buffer.putFloat(this.g);
        buffer.putFloat(this.b);
        buffer.putFloat(this.a);
	}
	public void writeAsUnsignedByteArray(ByteBuffer buffer) throws IOException {
		// Each channel times 255 is truncated, so 0.5 gives 127. checkedCast throws
		// IllegalArgumentException for a result outside 0..255, such as a negative channel.
		buffer.put(UnsignedBytes.checkedCast((long)(this.r*255)));
		buffer.put(UnsignedBytes.checkedCast((long)(this.g*255)));
		buffer.put(UnsignedBytes.checkedCast((long)(this.b*255)));
		buffer.put(UnsignedBytes.checkedCast((long)(this.a*255)));
	}

	/**
	 * The floats are little-endian, so reading them back needs a little-endian DataInput.
	 */
	public void write(LittleEndianDataOutputStream stream) throws IOException {
        stream.writeFloat(this.r);
        stream.writeFloat(this.g);
        stream.writeFloat(this.b);
        stream.writeFloat(this.a);
	}

	public static Color4f read(DataInput stream) throws IOException {
		Color4f toReturn = new Color4f();

		toReturn.setR(stream.readFloat());
		toReturn.setG(stream.readFloat());
		toReturn.setB(stream.readFloat());
		toReturn.setA(stream.readFloat());

		return toReturn;
	}

	public static Color4f read(ByteBuffer buffer) throws IOException {
		Color4f toReturn = new Color4f();

		// The buffer's byte order must match the one used by write(ByteBuffer).
		toReturn.setR(buffer.getFloat());
		toReturn.setG(buffer.getFloat());
		toReturn.setB(buffer.getFloat());
		toReturn.setA(buffer.getFloat());

		return toReturn;
	}

	private void setA(float a) {
		this.a = a;
	}

	private void setB(float b) {
		this.b = b;
	}

	private void setG(float g) {
		this.g = g;
	}
	
	private void setR(float r) {
		this.r = r;
	}

	public static Color4f from(byte[] color) {		
		// Only the first four bytes are read, as unsigned values; 0xFF gives 1.0. A shorter array
		// throws ArrayIndexOutOfBoundsException. A round trip is lossy: 0.5 becomes byte 127 and
		// then about 0.498.
		return new Color4f(UnsignedBytes.toInt(color[0]) / 255f, UnsignedBytes.toInt(color[1]) / 255f, UnsignedBytes.toInt(color[2]) / 255f, UnsignedBytes.toInt(color[3]) / 255f);
	}

	public JsonNode toJson() {
		ObjectNode toReturn = Response.createObject();
		// from(ObjectNode) ignores the "type" tag.
		toReturn.put("type", "color");
		toReturn.put("r", this.r);
		toReturn.put("g", this.g);
		toReturn.put("b", this.b);
		toReturn.put("a", this.a);
		return toReturn;
	}

	public static Color4f from(ObjectNode json) {
		Color4f toReturn = new Color4f();
		// A missing key makes get return null, which causes a NullPointerException.
		toReturn.setR((float) json.get("r").asDouble());
		toReturn.setG((float) json.get("g").asDouble());
		toReturn.setB((float) json.get("b").asDouble());
		toReturn.setA((float) json.get("a").asDouble());
		return toReturn;
	}

	public String toHexString() {
		// The output is lowercase #rrggbbaa with truncated channels; RED gives #ff0000ff.
		return String.format("#%02x%02x%02x%02x", (int)(r*255), (int)(g*255), (int)(b*255), (int)(a*255));
	}

	public ByteBuffer toUnsignedByteBuffer() {
		ByteBuffer toReturn = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
		toReturn.put(UnsignedBytes.checkedCast((long)(r*255)));
		toReturn.put(UnsignedBytes.checkedCast((long)(g*255)));
		toReturn.put(UnsignedBytes.checkedCast((long)(b*255)));
		toReturn.put(UnsignedBytes.checkedCast((long)(a*255)));
		
		// Rewinding lets the caller read all four bytes; without it the position would sit at the
		// limit and nothing would remain.
		toReturn.position(0);
		
		return toReturn;
	}

}
