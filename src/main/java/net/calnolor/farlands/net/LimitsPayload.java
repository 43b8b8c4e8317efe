/*
 * Tells a client two server limits: the longest LOD distance and the number of biome tiles per
 * second, sent as two varints.
 */
package net.calnolor.farlands.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server -> client: the LOD distance cap and biome request rate the server allows. */
public record LimitsPayload(int maxLodDistance, int tilesPerSecond) implements CustomPacketPayload {

    public static final Type<LimitsPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("calnolor", "limits"));

    /**
     * Field order here is the wire order: maxLodDistance first, then tilesPerSecond.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LimitsPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, LimitsPayload::maxLodDistance,
            ByteBufCodecs.VAR_INT, LimitsPayload::tilesPerSecond,
            LimitsPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
