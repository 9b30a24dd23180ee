/*
 * Static helpers for binary encoding, mostly little-endian, over ByteBuffers, channels and
 * streams. Strings are UTF-8 bytes, usually preceded by a 4-byte int length. Ints and longs are
 * read by filling a fresh little-endian buffer, looping until it is full or the channel reports
 * end of stream. UUIDs are two 8-byte longs. Methods that write into a caller's ByteBuffer use
 * that buffer's own byte order, not a forced little-endian one.
 */
package nl.garririo.backplanepublic.common.utils;

import com.google.common.base.Charsets;
import com.google.common.io.LittleEndianDataInputStream;
import com.google.common.primitives.UnsignedBytes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Random;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

public class BinaryUtils {
    /**
     * Uses the buffer's own order and advances its position by 4 plus the string length.
     */
    public static String readString(ByteBuffer byteBuffer) {
        int length = byteBuffer.getInt();
        byte[] bytes = new byte[length];
        byteBuffer.get(bytes);
        return new String(bytes, Charsets.UTF_8);
    }

    /**
     * Rewound to 0 so all four bytes are ready to read; 1 becomes 01 00 00 00.
     */
    public static ByteBuffer toByteBuffer(int value) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(value);
        byteBuffer.position(0);
        return byteBuffer;
    }

    /**
     * Reads at the channel's current position and moves it on by 4.
     */
    public static int readInt(SeekableByteChannel byteChannel) throws IOException {
        ByteBuffer stringLengthBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        readFully(byteChannel, stringLengthBuffer);
        return stringLengthBuffer.getInt(0);
    }


    /**
     * Returns once the buffer is full or read gives -1; at end of stream the buffer can be left
     * partly filled.
     */
    public static void readFully(SeekableByteChannel byteChannel, ByteBuffer byteBuffer) throws IOException {
        int read;
        read = byteChannel.read(byteBuffer);
        while (read != -1 && byteBuffer.position() < byteBuffer.limit()) {
            read = byteChannel.read(byteBuffer);
        }
    }

    /**
     * Positional reads leave the channel's position alone. Each retry reads at position plus the
     * bytes already taken, so after 3 of 4 bytes the next read starts at position + 3; this holds
     * when the buffer starts at 0.
     */
    public static void readFully(FileChannel byteChannel, long position, ByteBuffer byteBuffer) throws IOException {
        int read;
        read = byteChannel.read(byteBuffer, position);
        while (read != -1 && byteBuffer.position() < byteBuffer.limit()) {
            read = byteChannel.read(byteBuffer, position + byteBuffer.position());
        }
    }
    public static void writeInt(SeekableByteChannel byteChannel, int value) throws IOException {
        ByteBuffer byteBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(value);
        byteBuffer.position(0);
        int write;
        write = byteChannel.write(byteBuffer);
        while (write != -1 && byteBuffer.position() < byteBuffer.limit()) {
            byteChannel.write(byteBuffer);
        }
    }

    /**
     * Repeats until the buffer's remaining bytes are all written.
     */
    public static void writeFully(SeekableByteChannel byteChannel, ByteBuffer byteBuffer) throws IOException {
        int write;
        write = byteChannel.write(byteBuffer);
        while (write != -1 && byteBuffer.position() < byteBuffer.limit()) {
            write = byteChannel.write(byteBuffer);
        }
    }


    /**
     * Returns the bytes used: "é" is two UTF-8 bytes, so the result is 6.
     */
    public static int putString(ByteBuffer byteBuffer, String string) {
        byte[] bytes = string.getBytes(Charsets.UTF_8);
        byteBuffer.putInt(bytes.length);
        byteBuffer.put(bytes);
        return bytes.length + 4;
    }

    /**
     * The prefix holds the byte length as a 16-bit value, so the result is the length plus 2.
     */
    public static int putStringShort(ByteBuffer byteBuffer, String string) {
        byte[] bytes = string.getBytes(Charsets.UTF_8);
        byteBuffer.putShort((short) bytes.length);
        byteBuffer.put(bytes);
        return bytes.length + 2;
    }

    /**
     * No prefix is written, so the reader must know the length some other way.
     */
    public static int putStringWithoutSize(ByteBuffer byteBuffer, String string) {
        byte[] bytes = string.getBytes(Charsets.UTF_8);
        byteBuffer.put(bytes);
        return bytes.length;
    }

    /**
     * Moves the channel to the position first, so later reads continue 8 bytes past it.
     */
    public static long getLong(SeekableByteChannel byteChannel, long position) throws IOException {
        byteChannel.position(position);
        ByteBuffer stringLengthBuffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        readFully(byteChannel, stringLengthBuffer);
        return stringLengthBuffer.getLong(0);
    }

    public static long getLong(SeekableByteChannel byteChannel) throws IOException {
        ByteBuffer stringLengthBuffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        readFully(byteChannel, stringLengthBuffer);
        return stringLengthBuffer.getLong(0);
    }
    /**
     * With two arguments this resolves to the SeekableByteChannel overload and reads at the
     * channel's current position.
     */
    public static int getInt(FileChannel byteChannel) throws IOException {
        ByteBuffer stringLengthBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        readFully(byteChannel, stringLengthBuffer);
        return stringLengthBuffer.getInt(0);
    }
    public static int readInt(SeekableByteChannel byteChannel, int position) throws IOException {
        ByteBuffer stringLengthBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        byteChannel.position(position);
        readFully(byteChannel, stringLengthBuffer);
        return stringLengthBuffer.getInt(0);
    }

    /**
     * Writes the lowest length bytes of offset, least significant first, whatever the buffer's
     * order. 0x010203 with length 3 gives 03 02 01; masking keeps each value in 0..255 for
     * checkedCast.
     */
    public static void writeXBytes(ByteBuffer byteBuffer, int offset, byte length) {
        for (byte i = 0; i < length; i++) {
            byteBuffer.put(UnsignedBytes.checkedCast((offset >> (i * 8)) & 0xFF));
        }
    }

    /**
     * Same low-byte-first layout, stored into the array starting at index offset.
     */
    public static void writeXBytes(byte[] bytes, int offset, int value, byte length) {
        for (byte i = 0; i < length; i++) {
            bytes[offset + i] = UnsignedBytes.checkedCast((value >> (i * 8)) & 0xFF);
        }
    }
    /**
     * Sixteen bytes, most significant half first, each long in the buffer's own order.
     */
    public static void putUuid(UUID uuid, ByteBuffer byteBuffer) {
        byteBuffer.putLong(uuid.getMostSignificantBits());
        byteBuffer.putLong(uuid.getLeastSignificantBits());
    }

    public static UUID getUuid(ByteBuffer byteBuffer) {
        // Java evaluates arguments left to right, so the first long read becomes the most
        // significant half.
        return new UUID(byteBuffer.getLong(), byteBuffer.getLong());
    }

    /**
     * Writes at an absolute start and leaves the position just after the bytes.
     */
    public static int putStringWithoutSize(int position, ByteBuffer byteBuffer, String string) {
        byte[] bytes = string.getBytes(Charsets.UTF_8);
        byteBuffer.position(position);
        byteBuffer.put(bytes);
        return bytes.length;
    }

    /**
     * Copies from.limit() bytes from from's current position, so from must be at 0; from ends at
     * its limit and the copy is rewound to 0.
     */
    public static ByteBuffer copyDirectBuffer(ByteBuffer from) {
        ByteBuffer copy = ByteBuffer.allocateDirect(from.limit()).order(ByteOrder.LITTLE_ENDIAN);
        byte[] buffer = new byte[from.limit()];
        from.get(buffer);
        copy.put(buffer);
        copy.position(0);
        return copy;
    }

    /**
     * Writes from 0 to limit with one write call and returns limit. An existing file is
     * truncated first.
     */
    public static long writeFully(ByteBuffer buffer, Path path) throws IOException {
        buffer.position(0);
        try (FileChannel writeChannel = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
            writeChannel.write(buffer);
        }
        return buffer.limit();
    }

    public static void writeString(SeekableByteChannel meta, String string) throws IOException {
        byte[] bytes = string.getBytes(Charsets.UTF_8);
        // Prefix and bytes share one buffer so they are written together.
        int bufferLength = bytes.length + 4;
        ByteBuffer byteBuffer = ByteBuffer.allocate(bufferLength).order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(bytes.length);
        byteBuffer.put(bytes);
        byteBuffer.position(0);
        int write;
        write = meta.write(byteBuffer);
        while (write != -1 && byteBuffer.position() != byteBuffer.limit()) {
            meta.write(byteBuffer);
        }
    }


    public static String readString(SeekableByteChannel meta) throws IOException {
        // The 4-byte length is read first and sizes a heap buffer, whose backing array becomes the
        // string.
        ByteBuffer byteBuffer = ByteBuffer.allocate(BinaryUtils.readInt(meta));
        BinaryUtils.readFully(meta, byteBuffer);
        return new String(byteBuffer.array(), Charsets.UTF_8);
    }

    public static ByteBuffer toByteBuffer(String string) {
        // Only the string's bytes, with no length prefix.
        return ByteBuffer.wrap(string.getBytes(Charsets.UTF_8)).order(ByteOrder.LITTLE_ENDIAN);
    }

    public static ByteBuffer toByteBufferAligned4(String string) {
        byte[] bytes = string.getBytes(Charsets.UTF_8);
        // The layout is a 4-byte length followed by the bytes, so "abc" takes 7 bytes; position is
        // reset to 0.
        ByteBuffer byteBuffer = ByteBuffer.allocate(4 + bytes.length).order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(bytes.length);
        byteBuffer.put(bytes);
        return byteBuffer.position(0);
    }

    public static ByteBuffer toDirectBuffer(byte[] data) {
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(data.length).order(ByteOrder.LITTLE_ENDIAN);
        // The result is left positioned at data.length, so it must be rewound or flipped before
        // reading.
        byteBuffer.put(data);
        return byteBuffer;
    }

    public static ByteBuffer slice(ByteBuffer source, int offset, int length) {
        // A duplicate leaves the source's position and limit untouched. Setting the limit before
        // the position avoids a position past the old limit. Offset 8 with length 4 gives source
        // bytes 8 to 11 as indices 0 to 3.
        return source.duplicate().limit(offset + length).position(offset).slice().order(ByteOrder.LITTLE_ENDIAN);
    }

    public static void writeFully(ByteBuffer source, OutputStream outputStream) throws IOException {
        // With a backing array the whole array is written; otherwise the remaining bytes are
        // copied out and the position advances.
        if (source.hasArray()) {
            outputStream.write(source.array());
        } else {
            byte[] bytes = new byte[source.limit() - source.position()];
            source.get(bytes);
            outputStream.write(bytes);
        }

    }

    public static void putInt(int value, SeekableByteChannel channel) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(value);
        buffer.position(0);
        // A single write call with no retry loop.
        channel.write(buffer);
    }

    public static int getInt(SeekableByteChannel byteChannel) throws IOException {
        ByteBuffer stringLengthBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        int read = byteChannel.read(stringLengthBuffer);
        while (read != -1 && stringLengthBuffer.position() != stringLengthBuffer.limit()) {
            read = byteChannel.read(stringLengthBuffer);
        }
        // The buffer is rewound so the relative getInt reads all four bytes as little-endian.
        return stringLengthBuffer.position(0).getInt();
    }

    public static ByteBuffer toDirectBuffer(long sizeIn, InputStream in) throws IOException {
        // Direct buffer capacity is an int, so sizes above Integer.MAX_VALUE are refused before
        // allocation.
        if (sizeIn > Integer.MAX_VALUE) {
            throw new RuntimeException("2GB limit exceeded with " + sizeIn);
        }
        final ByteBuffer byteBuffer = ByteBuffer.allocateDirect((int) sizeIn);
        // Commons IO readFully throws EOFException if the stream ends early; the buffer is left
        // positioned at its end.
        IOUtils.readFully(Channels.newChannel(in), byteBuffer);
        return byteBuffer;
    }


    public static boolean equals(ByteBuffer myChunks, ByteBuffer otherChunks) {
        // Unequal remaining counts return false without moving either buffer. Otherwise relative
        // gets advance both, up to the first mismatch or to the limit.
        if (myChunks.limit() - myChunks.position() != otherChunks.limit() - otherChunks.position()) {
            return false;
        } else {
            int length = (myChunks.limit() - myChunks.position());
            for (int counter = 0; counter < length; counter++) {
                if (myChunks.get() != otherChunks.get()) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Uses absolute gets, so positions are unchanged. Start 4 and length 8 compares indices 4 to
     * 11.
     */
    public static boolean equals(ByteBuffer myChunks, ByteBuffer otherChunks, int start, int length) {
        for (int counter = start; counter < start + length; counter++) {
            if (myChunks.get(counter) != otherChunks.get(counter)) {
                return false;
            }
        }
        return true;
    }

    public static void fillWithRandom(ByteBuffer buffer) {
        Random random = new Random();
        // Fills from position to limit, leaving the position at the limit; the Random is unseeded.
        for (int i = buffer.position(); i < buffer.limit(); i++) {
            buffer.put((byte) random.nextInt());
        }
    }

    public static byte[] intToBytes(int messageLength) {
        ByteBuffer buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(messageLength);
        // The 4-byte array is little-endian: 256 gives 00 01 00 00.
        return buffer.array();
    }

    public static ByteBuffer randomByteBuffer(int length) {
        // Unlike most helpers here, the buffer keeps the default ByteBuffer order; it is rewound
        // to 0 once filled.
        ByteBuffer result = ByteBuffer.allocate(length);
        Random random = new Random();
        for (int i = 0; i < length; i++) {
            result.put((byte) random.nextInt());
        }
        result.position(0);
        return result;
    }

    public static int bytesToInt(byte[] bytes) {
        // Reads the first four bytes as little-endian; a shorter array throws
        // BufferUnderflowException.
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    public static String readString(LittleEndianDataInputStream dataInputStream) throws IOException {
        // Guava's LittleEndianDataInputStream reads the length little-endian, and readFully throws
        // EOFException if too few bytes follow.
        int size = dataInputStream.readInt();
        byte[] bytes = new byte[size];
        dataInputStream.readFully(bytes);
        return new String(bytes, Charsets.UTF_8);
    }

    /**
     * Copies the bytes from 0 up to the limit, and the result is left positioned at its end.
     */
    public static ByteBuffer copyBuffer(ByteBuffer from) {
        ByteBuffer result = ByteBuffer.allocate(from.limit()).order(ByteOrder.LITTLE_ENDIAN);
        // Needs a backing array; arrayOffset makes a slice start at its own first byte.
        result.put(from.array(), from.arrayOffset(), from.limit());
        return result;
    }
}
