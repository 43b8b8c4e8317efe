/*
 * Answers biome requests for distant tiles. onRequest validates each request, reserves a paced
 * slot in the player's budget and schedules compute on the shared single-thread executor, whose
 * result is sent back through the player's byte budget. compute first checks a least-recently-used
 * cache keyed by dimension, level and tile; on a miss it samples the level's surface biome source,
 * packs palette indices and heights into one byte array and deflates it. Invalid, refused and
 * failed requests are all answered with an empty grid that carries their id.
 */
package net.calnolor.farlands.net;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.biome.Biome;
import net.calnolor.farlands.Farlands;
import net.calnolor.farlands.FarlandsServerConfig;
import net.calnolor.farlands.LoaderHooks;
import net.calnolor.farlands.gen.BiomeGrid;
import net.calnolor.farlands.gen.SurfaceBiomes;

/**
 * Computes distant-tile biomes for sharing clients, through cached per-dimension
 * {@link SurfaceBiomes} sources, remapped to byte palettes, deflate-compressed
 * and cached centrally per (dimension, level, tile) - one computation serves
 * every sharing player. Work runs through {@link PlayerUpload}: a shared
 * executor, a request rate per player and a per-player byte budget.
 */
public final class BiomeService {

    private static final int CACHE_SIZE = 8192;

    //all caches are only touched on the shared executor thread (or cleared by it)
    private static final Map<ServerLevel, Optional<SurfaceBiomes>> SOURCES = new WeakHashMap<>();
    /**
     * Passing true as the third constructor argument makes the map access-ordered, so each get
     * moves an entry to the end and removeEldestEntry evicts the least recently used entry once
     * the size passes 8192.
     */
    private static final Map<String, BiomeGridPayload> CACHE = new LinkedHashMap<>(256, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, BiomeGridPayload> eldest) {
            return size() > CACHE_SIZE;
        }
    };

    /**
     * Running totals for the periodic log line; they are updated only inside compute.
     */
    private static long computed;
    private static long cached;
    private static long computeNanos;
    private static long bytesSent;

    private BiomeService() {
    }

    public static void onRequest(ServerPlayer player, BiomeRequestPayload request) {
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return;
        }
        if (!FarlandsServerConfig.share()) {
            LoaderHooks.sender.accept(player, BiomeGridPayload.empty(request.id()));
            return;
        }
        Identifier dimension = Identifier.tryParse(request.dimension());
        ServerLevel level = dimension == null ? null
                : server.getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
        // Requests naming an unknown or unparsable dimension, or a detail level outside 0 to 7,
        // are answered empty before any budget is used.
        if (level == null || request.level() < 0 || request.level() > 7) {
            LoaderHooks.sender.accept(player, BiomeGridPayload.empty(request.id()));
            return;
        }

        PlayerUpload.Budget budget = PlayerUpload.budget(player);
        // A negative delay means this player already has MAX_QUEUED requests pending. Otherwise,
        // the delay spaces requests at the configured tiles per second.
        long delay = PlayerUpload.reserveRequest(budget);
        if (delay < 0) {
            LoaderHooks.sender.accept(player, BiomeGridPayload.empty(request.id()));
            return;
        }
        try {
            PlayerUpload.EXECUTOR.schedule(() -> {
                BiomeGridPayload payload = null;
                try {
                    // If the player left while the task waited, nothing is computed and nothing is
                    // sent.
                    if (!player.hasDisconnected()) {
                        payload = compute(level, request).withId(request.id());
                    }
                } catch (RuntimeException e) {
                    Farlands.LOG.debug("Distant biome request failed", e);
                    payload = BiomeGridPayload.empty(request.id());
                } finally {
                    // The queue slot is freed after success, failure or a skip, before the reply
                    // is paced.
                    PlayerUpload.finishRequest(budget);
                }
                if (payload != null) {
                    // Pacing estimate: packed bytes, plus 16 per palette entry, plus 16. For
                    // example, 3000 packed bytes with 5 entries count as 3096.
                    PlayerUpload.send(server, player, payload,
                            payload.packed().length + 16 * payload.palette().size() + 16);
                }
            }, delay, TimeUnit.NANOSECONDS);
        } catch (RejectedExecutionException ignored) {
            // If the executor refuses the task, the reserved slot is returned and the client is
            // answered empty.
            PlayerUpload.finishRequest(budget);
            LoaderHooks.sender.accept(player, BiomeGridPayload.empty(request.id()));
        }
    }

    public static void onStopped(MinecraftServer server) {
        try {
            // Clearing is queued on the executor, so it runs on the same thread that uses the
            // caches.
            PlayerUpload.EXECUTOR.execute(() -> {
                SOURCES.clear();
                CACHE.clear();
                PlayerUpload.clear();
            });
        } catch (RejectedExecutionException ignored) { //executor already shut down
        }
    }

    private static BiomeGridPayload compute(ServerLevel level, BiomeRequestPayload request) {
        // The same dimension string, level and tile always produce the same key. For example,
        // minecraft:overworld at level 2, tile (5, -3) gives minecraft:overworld/2/5/-3.
        String key = request.dimension() + "/" + request.level() + "/" + request.tx() + "/" + request.tz();
        BiomeGridPayload known = CACHE.get(key);
        if (known != null) {
            cached++;
            return known;
        }

        // The Optional records a null from SurfaceBiomes.create, so a level without a source is
        // not retried. The weak map lets unloaded levels drop out.
        SurfaceBiomes source = SOURCES.computeIfAbsent(level,
                l -> Optional.ofNullable(SurfaceBiomes.create(l))).orElse(null);
        if (source == null) {
            return BiomeGridPayload.empty(0);
        }
        long start = System.nanoTime();
        BiomeGrid.Layout layout = BiomeGrid.layout(request.level(), request.tx(), request.tz());
        SurfaceBiomes.Result grid = source.compute(layout);

        // raw holds two planes of cells bytes each: palette indices first, then heights. A layout
        // size of 64 gives 4096 cells and 8192 bytes.
        int cells = layout.size() * layout.size();
        byte[] raw = new byte[cells * 2];
        List<String> palette = new ArrayList<>();
        Map<Holder<Biome>, Integer> indices = new HashMap<>();
        for (int i = 0; i < cells; i++) {
            Holder<Biome> biome = grid.biomes()[i];
            Integer index = indices.get(biome);
            if (index == null) {
                index = palette.size();
                indices.put(biome, index);
                palette.add(biome.unwrapKey().map(k -> k.identifier().toString()).orElse(""));
            }
            // The 257th distinct biome would get index 256, which does not fit in a byte, so the
            // whole tile is answered empty and is not cached.
            if (index > 255) { //palette indices must fit in a byte
                return BiomeGridPayload.empty(0);
            }
            raw[i] = (byte) (int) index;
            // Each height is stored as an offset from the source's lowest quart, narrowed to one
            // byte.
            raw[cells + i] = (byte) (grid.quartY()[i] - source.minQuart());
        }

        // Deflates both planes at level 6 in a single call into a buffer 64 bytes larger than the
        // input, then trims the result to the written length.
        Deflater deflater = new Deflater(6);
        deflater.setInput(raw);
        deflater.finish();
        byte[] buffer = new byte[raw.length + 64];
        int length = deflater.deflate(buffer);
        deflater.end();
        byte[] packed = Arrays.copyOf(buffer, length);

        BiomeGridPayload payload = new BiomeGridPayload(0, source.minQuart(), List.copyOf(palette), packed);
        CACHE.put(key, payload);
        computeNanos += System.nanoTime() - start;
        bytesSent += packed.length;
        // Logs totals after every hundredth computed tile; cache hits are counted but do not
        // advance this count.
        if ((++computed) % 100 == 0) {
            Farlands.LOG.info("Distant biomes for players: {} tiles computed ({} ms each on average, {} KB), {} served from cache",
                    computed, String.format(Locale.ROOT, "%.1f", computeNanos / 1.0e6 / computed), bytesSent / 1024, cached);
        }
        return payload;
    }
}
