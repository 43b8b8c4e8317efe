/*
 * Carries one tile's biome answer over the network: a request id, the lowest quart height, a
 * palette of biome key strings and a compressed byte block. The private buffer constructor reads
 * these fields in the same order that write emits them, and the codec wires the two together;
 * empty builds a zero-length answer, and withId re-stamps a shared instance.
 */
package net.calnolor.farlands.net;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server -> client: the biomes below one distant chart tile, as a palette of
 * biome registry keys plus deflate-compressed per-cell palette indices and
 * quart heights. Empty when the server has nothing to send.
 */
public record BiomeGridPayload(int id, int minQuart, List<String> palette, byte[] packed) implements CustomPacketPayload {

    /**
     * Passed to readByteArray, so a decoded packed array is capped at 1 MiB.
     */
    public static final int MAX_PACKED = 1_048_576;

    public static final Type<BiomeGridPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("calnolor", "biome_grid"));

    public static final StreamCodec<FriendlyByteBuf, BiomeGridPayload> CODEC = CustomPacketPayload.codec(
            (payload, buf) -> payload.write(buf), BiomeGridPayload::new);

    private BiomeGridPayload(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so id, minQuart, palette and packed are read in
        // exactly the order write puts them.
        this(buf.readVarInt(), buf.readVarInt(), readPalette(buf), buf.readByteArray(MAX_PACKED));
    }

    private static List<String> readPalette(FriendlyByteBuf buf) {
        int size = buf.readVarInt();
        // Accepts 0 to 256 entries, the most that a byte-sized palette index can address.
        if (size < 0 || size > 256) {
            throw new IllegalArgumentException("Biome palette too large: " + size);
        }
        List<String> palette = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            palette.add(buf.readUtf(256));
        }
        return palette;
    }

    public static BiomeGridPayload empty(int id) {
        return new BiomeGridPayload(id, 0, List.of(), new byte[0]);
    }

    /**
     * Cached grids are stored with id 0, so one computed grid can answer many requests, each under
     * its own id.
     */
    public BiomeGridPayload withId(int requestId) {
        return new BiomeGridPayload(requestId, minQuart, palette, packed);
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeVarInt(id);
        buf.writeVarInt(minQuart);
        buf.writeVarInt(palette.size());
        for (String entry : palette) {
            buf.writeUtf(entry, 256);
        }
        buf.writeByteArray(packed);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
