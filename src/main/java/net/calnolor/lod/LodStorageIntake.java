package net.calnolor.lod;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.calnolor.Calnolor;

/**
 * Stage 1 of the load path. Every client tick it walks a spiral around the
 * camera and reads saved chunks the client has not received yet out of the
 * single-player world folder, skipping regions whose {@code .mca} file is
 * known not to exist.
 *
 * <p>Requests cap by count: at most {@link #MAX_IN_FLIGHT} reads are in
 * flight, and at most {@link #POSITIONS_PER_TICK} spiral positions are
 * examined per tick.
 *
 * <p>Reads complete on the worker pool, where the chunk is decoded and put
 * into the store, and are reported back through a queue. A chunk it asked
 * for only turns missing when it hears back without data.
 */
final class LodStorageIntake {

    /**
     * Concurrent storage reads.
     */
    private static final int MAX_IN_FLIGHT = 32;

    /**
     * Spiral positions consumed per tick, whether or not they queue. This is
     * what keeps the intake's cost bounded when most positions are skipped.
     */
    private static final int POSITIONS_PER_TICK = 32_768;

    /**
     * A storage read, with enough identity to be discarded after a world
     * reset. {@code stored} is whether the data reached the store; otherwise
     * the chunk is marked missing.
     */
    private record ReadResult(int session, long key, boolean stored) {}

    /**
     * Keys with a read in flight. Its size is the count that MAX_IN_FLIGHT caps, and it is only
     * touched on the client thread.
     */
    private final LongOpenHashSet requested = new LongOpenHashSet();
    /**
     * Chunks whose read came back without data. They are never requested again until unmarkMissing
     * or reset.
     */
    private final LongOpenHashSet missing = new LongOpenHashSet();

    /**
     * Region keys already probed on disk, present ones and absent ones apart.
     */
    private final LongOpenHashSet existingRegions = new LongOpenHashSet();
    private final LongOpenHashSet missingRegions = new LongOpenHashSet();

    /**
     * Completions land here from the worker pool and are drained on the
     * client thread. Each carries the session that issued it: a read pending
     * at a world switch would otherwise release the next world's request for
     * the same chunk.
     */
    private final ConcurrentLinkedQueue<ReadResult> done = new ConcurrentLinkedQueue<>();

    /** Chunks to take out of the missing set, queued by {@link #unmarkMissing}. */
    private final ConcurrentLinkedQueue<Long> generated = new ConcurrentLinkedQueue<>();

    /**
     * Flat x,z offset pairs, which is why the cursor steps by 2. A radius of -1 can never match,
     * because ticks with a radius of 0 or less return early, so the first real tick always builds
     * the spiral.
     */
    private int[] spiral = new int[0];
    private int spiralRadius = -1;
    private int cursor;
    private int centerX;
    private int centerZ;
    private int session;

    /** One-warn latch for failed chunk reads. */
    private volatile boolean warned;

    /**
     * Runs one tick of stage 1.
     *
     * @param radiusChunks the radius the spiral must cover
     * @param workers      pool the storage reads complete on
     *
     * @return {@link #outstanding() in-flight reads}
     */
    int tick(ClientLevel level, LodDataStore store, int cameraChunkX, int cameraChunkZ,
             int radiusChunks, Executor workers) {
        ReadResult result;

        while ((result = this.done.poll()) != null) {
            // A read issued before reset would otherwise clear a request, or mark a chunk missing,
            // in the new world.
            if (result.session() != this.session) {
                continue;
            }

            this.requested.remove(result.key());

            // Covers an empty slot, a read error, a decode that gave null and a decode that threw.
            if (!result.stored()) {
                this.missing.add(result.key());
            }
        }

        Long generatedKey;

        while ((generatedKey = this.generated.poll()) != null) {
            long key = generatedKey;

            this.missing.remove(key);
            // Region coordinate is chunk >> 5, which floors for negatives: chunk -1 gives region
            // -1, chunk 31 gives 0, chunk 32 gives 1.
            this.missingRegions.remove(LodDataStore.key(
                    LodDataStore.keyX(key) >> 5,
                    LodDataStore.keyZ(key) >> 5
            ));
        }

        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();

        if (server == null || radiusChunks <= 0) {
            // Completions are still drained above, so callers see the true in-flight count even
            // without an integrated server.
            return this.requested.size();
        }

        ServerLevel serverLevel = server.getLevel(level.dimension());

        if (serverLevel == null) {
            return this.requested.size();
        }

        ChunkMap storage = serverLevel.getChunkSource().chunkMap;
        Path regionDir = resolveRegionDir(server, serverLevel);

        if (radiusChunks != this.spiralRadius) {
            this.spiral = LodMath.spiral(radiusChunks);
            this.spiralRadius = radiusChunks;
            this.cursor = 0;
        }

        // Moving to another chunk restarts at the spiral centre so the nearest chunks come first.
        // Positions already resolved are skipped cheaply by the set checks.
        if (cameraChunkX != this.centerX || cameraChunkZ != this.centerZ) {
            this.centerX = cameraChunkX;
            this.centerZ = cameraChunkZ;
            this.cursor = 0;
        }

        // Built at most once per tick, and only when a position actually gets requested.
        LodWorldScanner.DecodeContext context = null;
        int examined = 0;

        while (this.cursor < this.spiral.length
                && this.requested.size() < MAX_IN_FLIGHT
                && examined < POSITIONS_PER_TICK) {
            int x = this.centerX + this.spiral[this.cursor];
            int z = this.centerZ + this.spiral[this.cursor + 1];

            // Advances even for skipped positions. A later tick resumes here instead of rescanning
            // the same positions.
            this.cursor += 2;
            examined++;

            int regionX = x >> 5;
            int regionZ = z >> 5;
            long regionKey = LodDataStore.key(regionX, regionZ);

            // A known absent region costs no disk probe.
            if (this.missingRegions.contains(regionKey)) {
                continue;
            }

            // Without a known region folder the probe is skipped and the read is attempted anyway.
            if (!this.existingRegions.contains(regionKey) && regionDir != null) {
                Path regionFile = regionDir.resolve(
                        "r." + regionX + "." + regionZ + ".mca"
                );

                if (!Files.exists(regionFile)) {
                    // Stays cached until unmarkMissing or reset.
                    this.missingRegions.add(regionKey);
                    continue;
                }

                this.existingRegions.add(regionKey);
            }

            long key = LodDataStore.key(x, z);

            if (this.missing.contains(key)
                    || this.requested.contains(key)
                    || store.contains(x, z)
                    || level.getChunkSource().getChunk(x, z, false) != null) {
                continue;
            }

            if (context == null) {
                context = LodWorldScanner.decodeContext(level);
            }

            this.request(
                    storage, store, x, z, key, context,
                    LodWorldScanner.finisher(level), workers
            );
        }

        return this.requested.size();
    }

    /**
     * Locates the folder holding the dimension's {@code .mca} files. Yields
     * {@code null} if resolving the path fails.
     */
    private static Path resolveRegionDir(IntegratedServer server, ServerLevel serverLevel) {
        try {
            Path root = server.getWorldPath(LevelResource.ROOT);
            ResourceKey<Level> dim = serverLevel.dimension();

            if (dim == Level.OVERWORLD) {
                return root.resolve("region");
            }

            if (dim == Level.NETHER) {
                Path path = root.resolve("dimensions/minecraft/the_nether/region");
                // Uses the dimensions/minecraft/the_nether folder when it exists, else DIM-1. If
                // neither holds the file, the probe marks the region absent.
                return Files.isDirectory(path) ? path : root.resolve("DIM-1/region");
            }

            if (dim == Level.END) {
                Path path = root.resolve("dimensions/minecraft/the_end/region");
                return Files.isDirectory(path) ? path : root.resolve("DIM1/region");
            }

            // Other dimensions live under dimensions/<namespace>/<path>/region.
            return root.resolve("dimensions")
                    .resolve(dim.location().getNamespace())
                    .resolve(dim.location().getPath())
                    .resolve("region");
        } catch (RuntimeException e) {
            // With a null folder, tick reads every position without probing regions.
            return null;
        }
    }

    /**
     * Reads and decodes the chunk, finishes it with the caller-built
     * context, and puts the result into the store. Decoding runs on the
     * worker pool, so its cost never reaches the client thread.
     */
    private void request(ChunkMap storage,
                         LodDataStore store,
                         int x,
                         int z,
                         long key,
                         LodWorldScanner.DecodeContext context,
                         LodWorldScanner.Finisher finisher,
                         Executor workers) {
        // Added before the read starts, so this tick's cap counts it and the same chunk cannot be
        // requested twice.
        this.requested.add(key);

        // Captured now because reset may bump the session before the read completes.
        int readSession = this.session;

        // The callback never touches the plain sets. It reports through the concurrent queue, and
        // the client thread applies the result.
        storage.read(new ChunkPos(x, z)).whenCompleteAsync((tag, error) -> {
            boolean stored = false;

            try {
                if (error == null && tag.isPresent()) {
                    LodWorldScanner.RawChunk raw = LodWorldScanner.decode(
                            tag.get(), x, z, context
                    );

                    if (raw != null) {
                        store.put(finisher.finish(raw));
                        stored = true;
                    }
                }
            } catch (RuntimeException e) {
                if (!this.warned) {
                    this.warned = true;
                    Calnolor.LOGGER.warn(
                            "Farlands LOD: could not read saved chunk [{}, {}]", x, z, e
                    );
                }
            } finally {
                // In the finally: a decode that throws must still release its
                // request. A failed one is marked missing instead.
                this.done.add(new ReadResult(readSession, key, stored));
            }
        }, workers);
    }

    /**
     * Drops everything resolved so far and bumps the session so reads still
     * in flight are discarded instead of landing in the next world's sets.
     */
    void reset() {
        // Bumped first. Reads already in flight carry the old value and are dropped when drained.
        this.session++;
        this.requested.clear();
        this.missing.clear();
        this.existingRegions.clear();
        this.missingRegions.clear();
        this.done.clear();
        this.generated.clear();
        // Spiral and centre are kept. Only the walk restarts.
        this.cursor = 0;
    }

    /**
     * Queues a chunk to leave the missing set on the next tick, which also
     * forgets that its region was absent.
     */
    void unmarkMissing(long key) {
        // Queued because the missing sets are only edited on the client thread.
        this.generated.add(key);
    }

    /**
     * @return reads started and not yet delivered
     */
    int outstanding() {
        return this.requested.size();
    }
}
