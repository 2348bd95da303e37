// Stand-in for Minecraft's net.minecraft.network.RegistryFriendlyByteBuf: only what Seed Renderer calls.
package net.minecraft.network;

import java.util.Arrays;

/** A self-contained growable byte buffer with separate read and write positions (no netty). */
public class RegistryFriendlyByteBuf {
    private byte[] data;
    private int readerIndex;
    private int writerIndex;

    public RegistryFriendlyByteBuf() {
        this(new byte[0]);
    }

    /** A buffer holding these bytes, ready to read. */
    public RegistryFriendlyByteBuf(byte[] bytes) {
        this.data = bytes.clone();
        this.writerIndex = bytes.length;
    }

    public int readableBytes() { return writerIndex - readerIndex; }

    /** The unread bytes. */
    public byte[] toByteArray() { return Arrays.copyOfRange(data, readerIndex, writerIndex); }

    public RegistryFriendlyByteBuf writeByte(int b) {
        if (writerIndex == data.length) data = Arrays.copyOf(data, Math.max(16, data.length * 2));
        data[writerIndex++] = (byte) b;
        return this;
    }

    public byte readByte() {
        if (readerIndex >= writerIndex) throw new IndexOutOfBoundsException("No bytes left to read");
        return data[readerIndex++];
    }

    public RegistryFriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        return writeByte(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    /** A VarInt length, then the bytes. */
    public RegistryFriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        for (byte b : bytes) writeByte(b);
        return this;
    }

    /** Reads a length-prefixed array; throws if the length is negative, above {@code max} or past the end. */
    public byte[] readByteArray(int max) {
        int length = readVarInt();
        if (length < 0 || length > max) {
            // This stub throws IllegalStateException; Minecraft's FriendlyByteBuf throws netty's
            // DecoderException with this message.
            throw new IllegalStateException("ByteArray with size " + length + " is bigger than allowed " + max);
        }
        if (length > readableBytes()) {
            throw new IndexOutOfBoundsException("ByteArray with size " + length + " but only " + readableBytes() + " bytes left");
        }
        byte[] out = Arrays.copyOfRange(data, readerIndex, readerIndex + length);
        readerIndex += length;
        return out;
    }

    public byte[] readByteArray() { return readByteArray(readableBytes()); }
}
