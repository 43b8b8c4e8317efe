/*
 * Carries one numbered part of a session's worldgen bytes as a custom network payload, encoded and
 * decoded by CODEC and identified by TYPE.
 */
package net.calnolor.farlands.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * One part of a session's worldgen data; {@code index} counts up to {@code total} parts.
 */
public record WorldgenPayload(int session, int index, int total, byte[] data) implements CustomPacketPayload {
    /** Largest data part the codec accepts. */
    public static final int PART = 256 * 1024;

    public static final Type<WorldgenPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("calnolor", "worldgen"));

    /**
     * Fields go on the wire in this order: three variable-length ints, then a length-prefixed byte
     * array whose length may not exceed PART, which is 262144 bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WorldgenPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT,
            WorldgenPayload::session,
            ByteBufCodecs.VAR_INT,
            WorldgenPayload::index,
            ByteBufCodecs.VAR_INT,
            WorldgenPayload::total,
            ByteBufCodecs.byteArray(PART),
            WorldgenPayload::data,
            WorldgenPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        // Every instance reports the same static type, whatever its fields.
        return TYPE;
    }
}
