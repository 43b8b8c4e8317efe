// Stand-in for Minecraft's ByteBufCodecs: the var-int and bounded byte-array stream codecs.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.FriendlyByteBuf;

public final class ByteBufCodecs {
    public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt);

    private ByteBufCodecs() {
    }

    public static StreamCodec<ByteBuf, byte[]> byteArray(int maxSize) {
        return StreamCodec.of((buf, bytes) -> {
            if (bytes.length > maxSize) {
                // Minecraft throws netty's EncoderException for an over-sized array; this stub
                // throws IllegalArgumentException.
                throw new IllegalArgumentException("ByteArray with size " + bytes.length + " is bigger than allowed " + maxSize);
            }
            FriendlyByteBuf.writeByteArray(buf, bytes);
        }, buf -> FriendlyByteBuf.readByteArray(buf, maxSize));
    }
}
