/*
 * Fetches biome grids for LOD tiles from the server and decodes them on the client. request caches
 * one future per tile, tags the round trip with a fresh integer id, files the reply future under
 * it in the static PENDING map and sends the request from the main thread. receive completes that
 * future when the server answers, and decode then turns the payload into a BiomeGrid. reset
 * resolves every outstanding request to null, which flows through as a null grid.
 */
package net.calnolor.farlands.client;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.calnolor.farlands.LoaderHooks;
import net.calnolor.farlands.gen.BiomeGrid;
import net.calnolor.farlands.gen.ServerBiomes;
import net.calnolor.farlands.lod.LodTile;
import net.calnolor.farlands.net.BiomeGridPayload;
import net.calnolor.farlands.net.BiomeRequestPayload;

import org.jspecify.annotations.Nullable;

/**
 * Client side ServerBiomes: biome grids come from the server one tile at a time over {@link BiomeGridPayload}.
 * Palette entries are biome ids, looked up in the client's biome registry.
 */
public final class RemoteBiomes implements ServerBiomes {

    /**
     * Shared by all instances, so ids from the single IDS counter stay unique across dimensions.
     */
    private static final Map<Integer, CompletableFuture<@Nullable BiomeGridPayload>> PENDING = new ConcurrentHashMap<>();
    private static final AtomicInteger IDS = new AtomicInteger();

    private final String dimension;
    private final Registry<Biome> biomes;
    /** The source's own biome holders, keyed by biome, so decoded grids reuse them instead of registry lookups. */
    private final Map<ResourceKey<Biome>, Holder<Biome>> canonical = new HashMap<>();
    /** One future per tile; least recently used entries are dropped past 4096. */
    private final Map<Long, CompletableFuture<@Nullable BiomeGrid>> cache = Collections.synchronizedMap(new LinkedHashMap<>(256, 0.75f, true) {
        // With access order on, each read moves a tile to the end, so adding a 4097th entry drops
        // the tile unused longest.
        @Override protected boolean removeEldestEntry(Map.Entry<Long, CompletableFuture<@Nullable BiomeGrid>> eldest) {
            return size() > 4096;
        }
    });

    RemoteBiomes(String dimension, Registry<Biome> biomes, Set<Holder<Biome>> sourceBiomes) {
        this.dimension = dimension;
        this.biomes = biomes;
        // Source holders without a registry key are skipped.
        for (Holder<Biome> holder : sourceBiomes) {
            holder.unwrapKey().ifPresent(key -> this.canonical.put(key, holder));
        }
    }

    /** Receiver entry for the server's reply; completes the matching in flight request. */
    public static void receive(BiomeGridPayload payload) {
        // remove lets each id complete at most once; replies for unknown or already reset ids are
        // dropped.
        CompletableFuture<BiomeGridPayload> future = PENDING.remove(payload.id());
        if (future != null) {
            future.complete(payload);
        }
    }

    static void reset() {
        /** Requests still in flight resolve as nothing. */
        for (CompletableFuture<BiomeGridPayload> future : PENDING.values()) {
            future.complete(null);
        }
        PENDING.clear();
    }

    @Override
    public CompletableFuture<@Nullable BiomeGrid> request(int level, int tx, int tz) {
        // The synchronized map runs computeIfAbsent under its lock, so concurrent requests for one
        // tile share one future and one network request; a future that resolved to null stays
        // cached like any other.
        return cache.computeIfAbsent(LodTile.key(level, tx, tz), k -> {
            int id = IDS.incrementAndGet();
            CompletableFuture<BiomeGridPayload> reply = new CompletableFuture<>();
            PENDING.put(id, reply);
            /** The request is sent from the main thread. */
            BiomeRequestPayload request = new BiomeRequestPayload(id, dimension, level, tx, tz);
            Minecraft.getInstance().execute(() -> LoaderHooks.clientSender.accept(request));
            return reply.thenApply(payload -> payload == null ? null : decode(payload, BiomeGrid.layout(level, tx, tz)));
        });
    }

    private @Nullable BiomeGrid decode(BiomeGridPayload payload, BiomeGrid.Layout layout) {
        // Empty data or an empty palette yields no grid.
        if (payload.packed().length == 0 || payload.palette().isEmpty()) {
            return null;
        }
        int cells = layout.size() * layout.size();
        // The first cells bytes are palette indices and the next cells bytes are quart heights; a
        // layout size of 16 gives 256 cells and 512 bytes.
        byte[] raw = new byte[cells * 2];
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(payload.packed());
            int out = 0;
            while (out < raw.length && !inflater.finished()) {
                int n = inflater.inflate(raw, out, raw.length - out);
                // No output while more input or a dictionary is needed means the stream ended
                // early; breaking stops the loop from spinning and leaves out short.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out += n;
            }
            if (out != raw.length) {
                return null;
            }
        } catch (DataFormatException e) {
            return null;
        } finally {
            // end frees the inflater's native memory on every path, the early returns included.
            inflater.end();
        }
        @SuppressWarnings("unchecked")
        Holder<Biome>[] palette = new Holder[payload.palette().size()];
        for (int i = 0; i < palette.length; i++) {
            Identifier id = Identifier.tryParse(payload.palette().get(i));
            if (id != null) {
                ResourceKey<Biome> key = ResourceKey.create(Registries.BIOME, id);
                Holder<Biome> known = this.canonical.get(key);
                // Unparsable ids and biomes missing from the client registry leave a null palette
                // entry.
                palette[i] = known != null ? known : this.biomes.get(key).map(ref -> (Holder<Biome>) ref).orElse(null);
            }
        }
        @SuppressWarnings("unchecked")
        Holder<Biome>[] grid = new Holder[cells];
        int[] quartY = new int[cells];
        for (int i = 0; i < cells; i++) {
            // Indices are read unsigned, 0 to 255; one past the palette's end gives a null cell.
            int index = raw[i] & 0xFF;
            grid[i] = index < palette.length ? palette[index] : null;
            /** Heights are stored as offsets from the payload's lowest quart. */
            quartY[i] = payload.minQuart() + (raw[cells + i] & 0xFF);
        }
        return new BiomeGrid(layout, grid, quartY);
    }
}
