// Stand-in for Minecraft's FriendlyByteBuf: a netty ByteBuf (shared indices) with var-int, UTF-8 string and
// length-prefixed byte-array helpers.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.WrappedByteBuf;

import java.nio.charset.StandardCharsets;

public class FriendlyByteBuf extends WrappedByteBuf {

    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }

    public static int readVarInt(ByteBuf buf) {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalArgumentException("VarInt too big");
    }

    public static void writeVarInt(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
    }

    public int readVarInt() {
        return readVarInt(this);
    }

    public FriendlyByteBuf writeVarInt(int value) {
        writeVarInt(this, value);
        return this;
    }

    public String readUtf(int maxLength) {
        int bytes = readVarInt();
        if (bytes < 0 || bytes > maxLength * 3) {
            // Where Minecraft throws netty's DecoderException for an over-long string, this stub
            // throws IllegalArgumentException.
            throw new IllegalArgumentException("String of " + bytes + " bytes is longer than allowed (" + maxLength + ")");
        }
        String text = toString(readerIndex(), bytes, StandardCharsets.UTF_8);
        skipBytes(bytes);
        if (text.length() > maxLength) {
            throw new IllegalArgumentException("String of " + text.length() + " chars is longer than allowed (" + maxLength + ")");
        }
        return text;
    }

    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        if (text.length() > maxLength) {
            // Minecraft throws netty's EncoderException here; this stub throws
            // IllegalArgumentException.
            throw new IllegalArgumentException("String of " + text.length() + " chars is longer than allowed (" + maxLength + ")");
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public static byte[] readByteArray(ByteBuf buf, int maxSize) {
        int size = readVarInt(buf);
        if (size < 0 || size > maxSize) {
            // Minecraft throws netty's DecoderException for an over-sized array; this stub throws
            // IllegalArgumentException.
            throw new IllegalArgumentException("ByteArray with size " + size + " is bigger than allowed " + maxSize);
        }
        byte[] bytes = new byte[size];
        buf.readBytes(bytes);
        return bytes;
    }

    public static void writeByteArray(ByteBuf buf, byte[] bytes) {
        writeVarInt(buf, bytes.length);
        buf.writeBytes(bytes);
    }

    public byte[] readByteArray(int maxSize) {
        return readByteArray(this, maxSize);
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeByteArray(this, bytes);
        return this;
    }
}
