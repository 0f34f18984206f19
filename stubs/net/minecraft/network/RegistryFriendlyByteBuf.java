// Stand-in for Minecraft's RegistryFriendlyByteBuf, written for this project's build and host programs; not the real class.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** A growable byte buffer with a write end and a read position. */
public class RegistryFriendlyByteBuf {
    private byte[] data;
    private int writerIndex;
    private int readerIndex;

    public RegistryFriendlyByteBuf() {
        this.data = new byte[256];
    }

    /** A buffer to read the given bytes from. */
    public RegistryFriendlyByteBuf(byte[] bytes) {
        this.data = bytes.clone();
        this.writerIndex = bytes.length;
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    /** The bytes written and not yet read. */
    public byte[] toByteArray() {
        return Arrays.copyOfRange(data, readerIndex, writerIndex);
    }

    private void ensureWritable(int count) {
        if (writerIndex + count > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + count));
        }
    }

    public void writeByte(int value) {
        ensureWritable(1);
        data[writerIndex++] = (byte) value;
    }

    public byte readByte() {
        if (readableBytes() < 1) {
            throw new IndexOutOfBoundsException("No bytes left to read");
        }
        return data[readerIndex++];
    }

    public void writeBytes(byte[] bytes) {
        ensureWritable(bytes.length);
        System.arraycopy(bytes, 0, data, writerIndex, bytes.length);
        writerIndex += bytes.length;
    }

    public byte[] readBytes(int length) {
        if (length < 0 || readableBytes() < length) {
            throw new IndexOutOfBoundsException("Need " + length + " bytes, have " + readableBytes());
        }
        byte[] out = Arrays.copyOfRange(data, readerIndex, readerIndex + length);
        readerIndex += length;
        return out;
    }

    public void writeBoolean(boolean value) {
        writeByte(value ? 1 : 0);
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    /** Seven bits per byte, low bits first; the top bit says another byte follows. */
    public void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalStateException("VarInt too big");
    }

    /** Length-prefixed bytes; more than {@code max} bytes is refused. */
    public void writeByteArray(byte[] bytes, int max) {
        if (bytes.length > max) {
            throw new IllegalArgumentException("ByteArray with size " + bytes.length + " is bigger than allowed " + max);
        }
        writeVarInt(bytes.length);
        writeBytes(bytes);
    }

    public byte[] readByteArray(int max) {
        int length = readVarInt();
        if (length > max) {
            throw new IllegalStateException("ByteArray with size " + length + " is bigger than allowed " + max);
        }
        return readBytes(length);
    }

    /** UTF-8 with a length prefix; a string longer than {@code maxChars} is refused. */
    public void writeUtf(String text, int maxChars) {
        if (text.length() > maxChars) {
            throw new IllegalArgumentException("String too long (" + text.length() + " chars, max " + maxChars + ")");
        }
        writeByteArray(text.getBytes(StandardCharsets.UTF_8), maxChars * 3);
    }

    public String readUtf(int maxChars) {
        String text = new String(readByteArray(maxChars * 3), StandardCharsets.UTF_8);
        if (text.length() > maxChars) {
            throw new IllegalStateException("String too long (" + text.length() + " chars, max " + maxChars + ")");
        }
        return text;
    }
}
