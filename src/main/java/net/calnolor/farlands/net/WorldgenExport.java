/*
 * Builds one gzipped NBT document of the server's world generation state and streams it to each
 * joining client that can receive it. onJoin sends the limits first, then calls prepare. prepare
 * snapshots registries, packs and dimension generators on the calling thread and encodes them on
 * the background executor; the resulting future is shared by later joiners until it fails or the
 * server stops. build writes the format, seed, packs, chosen registries and per-dimension
 * generators, compresses the whole document and cuts it into numbered parts under one session
 * number. encode turns one registry into parallel id and value lists, plus tags given as indices
 * into those lists.
 */
package net.calnolor.farlands.net;

import com.mojang.authlib.GameProfile;
import com.mojang.serialization.DataResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Util;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.calnolor.farlands.Farlands;
import net.calnolor.farlands.FarlandsServerConfig;
import net.calnolor.farlands.LoaderHooks;

/**
 * Server -> client under {@link WorldgenPayload#TYPE}: the server's world
 * generation registry contents, packs and dimension generators as one gzipped
 * NBT document, split into parts. Values are encoded with the server's own codecs.
 */
public final class WorldgenExport {

    /** Version of the document layout. */
    public static final int FORMAT = 1;

    /**
     * build walks WORLD_REGISTRIES in its own order and keeps only the registries in this set, so
     * output order follows that list rather than this set.
     */
    public static final Set<ResourceKey<? extends Registry<?>>> KEYS = Set.of(
            Registries.BIOME,
            Registries.CARVER,
            Registries.FEATURE,
            Registries.PLACED_FEATURE,
            Registries.STRUCTURE,
            Registries.STRUCTURE_SET,
            Registries.PROCESSOR_LIST,
            Registries.TEMPLATE_POOL,
            Registries.NOISE_SETTINGS,
            Registries.NOISE,
            Registries.DENSITY_FUNCTION,
            Registries.MATERIAL_RULE,
            Registries.MATERIAL_CONDITION,
            Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST);

    /**
     * Weak keys let a stopped server's entry be collected. WeakHashMap is not synchronized, so
     * every access takes a lock on this map.
     */
    private static final Map<MinecraftServer, CompletableFuture<List<WorldgenPayload>>> CACHE = new WeakHashMap<>();
    /**
     * Starts from the low 16 bits of System.nanoTime and is incremented once per build, so all
     * parts of one build share one session number.
     */
    private static final AtomicInteger SESSIONS = new AtomicInteger((int) (System.nanoTime() & 0xFFFF));

    private WorldgenExport() {
    }

    public static void onJoin(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return;
        }
        //the singleplayer host needs no transfer
        GameProfile owner = server.getSingleplayerProfile();
        // Skips the player whose profile id matches the singleplayer host.
        if (owner != null && owner.id().equals(player.getUUID())) {
            return;
        }
        // Limits go to any client that accepts the limits channel, even when sharing is off.
        if (LoaderHooks.canReceive.test(player, LimitsPayload.TYPE)) {
            LoaderHooks.sender.accept(player, new LimitsPayload(
                    FarlandsServerConfig.maxLodDistance(), FarlandsServerConfig.tilesPerSecond()));
        }
        // The document is sent only when sharing is on and the client accepts the worldgen
        // channel.
        if (!FarlandsServerConfig.share() || !LoaderHooks.canReceive.test(player, WorldgenPayload.TYPE)) {
            return;
        }
        // The continuation runs on the server executor. Each part goes through the player's byte
        // budget, so a large document is spread out at the configured rate. A player who leaves
        // before the document is ready gets nothing.
        prepare(server).thenAcceptAsync(parts -> {
            if (player.hasDisconnected()) {
                return;
            }
            //the shared document, paced per player
            for (WorldgenPayload part : parts) {
                PlayerUpload.send(server, player, part, part.data().length + 16);
            }
        }, server).exceptionally(e -> {
            Farlands.LOG.warn("Could not send world generation data to {}", player.getName().getString(), e);
            return null;
        });
    }

    public static void onStopped(MinecraftServer server) {
        synchronized (CACHE) {
            // Removes this server's cached document, so a later server builds its own.
            CACHE.remove(server);
        }
    }

    /** Snapshots and encodes once per server, shared by every joiner; rebuilt after a failure. */
    private static CompletableFuture<List<WorldgenPayload>> prepare(MinecraftServer server) {
        synchronized (CACHE) {
            CompletableFuture<List<WorldgenPayload>> known = CACHE.get(server);
            // A future that is still running or has completed normally is reused; only a failed
            // one leads to a rebuild.
            if (known != null && !known.isCompletedExceptionally()) {
                return known;
            }
            // The snapshot is taken under the lock on the caller's thread; only the encoding moves
            // to the background executor.
            Snapshot snapshot = snapshot(server);
            CompletableFuture<List<WorldgenPayload>> future = CompletableFuture.supplyAsync(
                    () -> build(snapshot), Util.backgroundExecutor());
            CACHE.put(server, future);
            return future;
        }
    }

    private static Snapshot snapshot(MinecraftServer server) {
        List<Dimension> dimensions = new ArrayList<>();
        // The document seed stays 0 when no overworld level exists. Each dimension also records
        // its own seed.
        long seed = 0;
        for (ServerLevel level : server.getAllLevels()) {
            if (level.dimension().equals(Level.OVERWORLD)) {
                seed = level.getSeed();
            }
            dimensions.add(new Dimension(level.dimension().identifier().toString(), level.getSeed(),
                    level.getChunkSource().getGenerator(), level.structureManager().shouldGenerateStructures()));
        }
        return new Snapshot(server.registryAccess(), seed,
                List.copyOf(server.getPackRepository().getSelectedIds()), dimensions);
    }

    /** Encodes the snapshot and splits it into parts of at most 262144 bytes. */
    private static List<WorldgenPayload> build(Snapshot snapshot) {
        long started = System.nanoTime();
        RegistryOps<Tag> ops = snapshot.access().createSerializationContext(NbtOps.INSTANCE);
        CompoundTag root = new CompoundTag();
        root.putInt("format", FORMAT);
        root.putLong("seed", snapshot.seed());
        root.putBoolean("biomes", true);

        ListTag packs = new ListTag();
        for (String pack : snapshot.packs()) {
            packs.add(StringTag.valueOf(pack));
        }
        root.put("packs", packs);

        ListTag registries = new ListTag();
        for (RegistryDataLoader.RegistryData<?> data : RegistryDataLoader.WORLD_REGISTRIES) {
            if (KEYS.contains(data.key())) {
                registries.add(encode(data, snapshot.access(), ops));
            }
        }
        root.put("registries", registries);

        ListTag dimensions = new ListTag();
        for (Dimension dimension : snapshot.dimensions()) {
            DataResult<Tag> generator = ChunkGenerator.CODEC.encodeStart(ops, dimension.generator());
            // If a generator's codec fails, only that dimension is dropped; the other dimensions
            // are still included.
            if (generator.isError()) { //skip the dimension, do not fail the export
                Farlands.LOG.warn("Distant terrain for {} cannot be shared: {}",
                        dimension.id(), generator.error().map(Object::toString).orElse("?"));
                continue;
            }
            CompoundTag entry = new CompoundTag();
            entry.putString("id", dimension.id());
            entry.putLong("seed", dimension.seed());
            entry.putBoolean("structures", dimension.structures());
            entry.put("generator", generator.getOrThrow());
            dimensions.add(entry);
        }
        root.put("dimensions", dimensions);

        byte[] bytes;
        try {
            var buffer = new ByteArrayOutputStream(1 << 20);
            NbtIo.writeCompressed(root, buffer);
            bytes = buffer.toByteArray();
        } catch (IOException e) {
            // ByteArrayOutputStream does no real I/O, so the checked exception is wrapped instead
            // of handled.
            throw new IllegalStateException(e); //in-memory stream
        }
        int session = SESSIONS.incrementAndGet();
        // Ceiling division, with at least one part. For example, 600000 bytes give (600000 +
        // 262143) / 262144 = 3 parts, and the last part holds 75712 bytes.
        int total = Math.max(1, (bytes.length + 262144 - 1) / 262144);
        List<WorldgenPayload> parts = new ArrayList<>(total);
        for (int i = 0; i < total; i++) {
            int from = i * 262144;
            int to = Math.min(bytes.length, from + 262144);
            // Each part carries the session number, its index and the total count, which identify
            // it within one build.
            parts.add(new WorldgenPayload(session, i, total, Arrays.copyOfRange(bytes, from, to)));
        }
        Farlands.LOG.info("World generation data for players with Farlands ready: {} KB in {} parts, {} dimensions, {} ms",
                bytes.length / 1024, total, dimensions.size(), (System.nanoTime() - started) / 1_000_000);
        return parts;
    }

    private static <T> CompoundTag encode(RegistryDataLoader.RegistryData<T> data, RegistryAccess access, RegistryOps<Tag> ops) {
        Registry<T> registry = access.lookupOrThrow(data.key());
        ListTag ids = new ListTag();
        ListTag values = new ListTag();
        // The remap is needed because skipped entries shift every later index. For example, with
        // raw ids 0, 1 and 2 where id 1 fails to encode, remap becomes [0, -1, 1].
        int[] remap = new int[registry.size()]; //server raw id -> document index
        Arrays.fill(remap, -1);
        boolean biome = data.key().equals(Registries.BIOME);
        int sent = 0;
        int failed = 0;
        // Raw ids are walked in ascending order, so shipped entries keep the registry's relative
        // order.
        for (int id = 0; id < registry.size(); id++) {
            T value = registry.byId(id);
            if (value == null) {
                continue;
            }
            Identifier key = registry.getKey(value);
            if (key == null) {
                continue;
            }
            // Biomes are encoded through the loader hook; every other registry uses its own
            // element codec.
            DataResult<Tag> encoded = biome
                    ? LoaderHooks.biomeEncoder.apply((Biome) value, ops)
                    : data.elementCodec().encodeStart(ops, value);
            if (encoded.isError()) { //skipped; only the first few failures are logged
                // The post-increment logs failures one to four; later failures are skipped without
                // a log line.
                if (failed++ < 4) {
                    Farlands.LOG.warn("Cannot share {} {}: {}", data.key().identifier(), key,
                            encoded.error().map(Object::toString).orElse("?"));
                }
                continue;
            }
            ids.add(StringTag.valueOf(key.toString()));
            values.add(encoded.getOrThrow());
            remap[id] = sent++;
        }
        //tags as member indices into the shipped element array
        CompoundTag tags = new CompoundTag();
        registry.getTags().forEach(named -> {
            int[] members = named.stream()
                    .mapToInt(holder -> {
                        int memberId = registry.getId(holder.value());
                        // Members whose raw id is out of range or maps to -1 are filtered out, so
                        // each tag lists only indices into the shipped data list.
                        return memberId >= 0 && memberId < remap.length ? remap[memberId] : -1;
                    })
                    .filter(mappedId -> mappedId >= 0)
                    .toArray();
            tags.putIntArray(named.key().location().toString(), members);
        });
        CompoundTag out = new CompoundTag();
        out.putString("key", data.key().identifier().toString());
        out.put("ids", ids);
        out.put("data", values);
        out.put("tags", tags);
        return out;
    }

    private record Dimension(String id, long seed, ChunkGenerator generator, boolean structures) {
    }

    private record Snapshot(RegistryAccess access, long seed, List<String> packs, List<Dimension> dimensions) {
    }
}
