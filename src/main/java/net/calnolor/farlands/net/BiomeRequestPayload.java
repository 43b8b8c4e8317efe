/*
 * Names one distant tile a client wants biomes for: a request id that the reply echoes, a
 * dimension identifier, a detail level and tile coordinates, written as varints plus one string of
 * at most 256 characters.
 */
package net.calnolor.farlands.net;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client -> server: compute and send the biomes below one distant chart tile. */
public record BiomeRequestPayload(int id, String dimension, int level, int tx, int tz) implements CustomPacketPayload {

    public static final Type<BiomeRequestPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("calnolor", "biome_request"));

    public static final StreamCodec<FriendlyByteBuf, BiomeRequestPayload> CODEC = CustomPacketPayload.codec(
            (payload, buf) -> payload.write(buf), BiomeRequestPayload::new);

    /**
     * Reads the fields in the same order that write emits them.
     */
    private BiomeRequestPayload(FriendlyByteBuf buf) {
        this(buf.readVarInt(), buf.readUtf(256), buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeVarInt(id);
        buf.writeUtf(dimension, 256);
        buf.writeVarInt(level);
        buf.writeVarInt(tx);
        buf.writeVarInt(tz);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
