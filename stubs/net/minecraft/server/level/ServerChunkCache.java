// Stand-in for Minecraft's ServerChunkCache: loads a chunk from storage or creates it, generates it
// through the level's chunk generator up to the asked status, stores its tag, and unloads chunks no
// ticket holds. A chunk read back from storage is generated again to its stored status (the
// generation is deterministic from the seed).
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Util;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.storage.ChunkScanAccess;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseRouterData;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache extends ChunkSource {
    public final ChunkMap chunkMap;
    protected final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final ChunkGeneratorStructureState structureState;
    private final Executor worker;
    private final Map<Long, ChunkAccess> loaded = new ConcurrentHashMap<>();
    private final Map<Long, Object> locks = new ConcurrentHashMap<>();
    private final Map<Long, Integer> tickets = new ConcurrentHashMap<>();

    public ServerChunkCache(ServerLevel level, Path storageDir, Object fixerUpper, Object templates, Executor worker,
            ChunkGenerator generator, int viewDistance, int simulationDistance, boolean sync, Object progress) {
        this.level = level;
        this.generator = generator;
        this.chunkMap = new ChunkMap(storageDir);
        this.worker = worker != null ? worker : Util.backgroundExecutor();
        if (level == null) {
            this.randomState = null;
            this.structureState = null;
            return;
        }
        var noises = level.registryAccess().lookupOrThrow(Registries.NOISE);
        this.randomState = generator instanceof NoiseBasedChunkGenerator noise
                ? RandomState.create(noises, level.getSeed(), noise.generatorSettings().value())
                : RandomState.create(noises, level.getSeed(), false, Blocks.STONE.defaultBlockState(), 63, NoiseRouterData.none());
        this.structureState = generator.createState(level.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET),
                randomState, level.getSeed());
    }

    public ServerLevel getLevel() { return level; }

    public ChunkGenerator getGenerator() { return generator; }

    public RandomState randomState() { return randomState; }

    public ChunkGeneratorStructureState getGeneratorState() { return structureState; }

    public ChunkScanAccess chunkScanner() { return chunkMap; }

    public CompletableFuture<ChunkResult<ChunkAccess>> getChunkFuture(int x, int z, ChunkStatus status, boolean load) {
        return CompletableFuture.supplyAsync(() -> {
            ChunkAccess chunk = getChunk(x, z, status, load);
            return chunk != null ? ChunkResult.of(chunk) : ChunkResult.<ChunkAccess>error("Chunk not there when requested");
        }, worker);
    }

    /** The chunk at the status or later, generated when asked to load it; null when it is not there and may not be. */
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        ChunkPos pos = new ChunkPos(x, z);
        long key = pos.pack();
        synchronized (locks.computeIfAbsent(key, k -> new Object())) {
            ChunkAccess chunk = loaded.get(key);
            if (chunk == null) {
                CompoundTag stored = chunkMap.read(pos).join().orElse(null);
                if (stored == null && !load) {
                    return null;
                }
                chunk = new ProtoChunk(pos, UpgradeData.EMPTY, level, level.palettedContainerFactory(), null);
                if (stored != null) {
                    generate(chunk, ChunkStatus.byName(stored.getString("Status").orElse("")));
                }
                loaded.put(key, chunk);
            }
            if (!chunk.getPersistedStatus().isOrAfter(status)) {
                if (!load) {
                    return null;
                }
                generate(chunk, status);
                chunkMap.write(pos, write(chunk));
            }
            return chunk;
        }
    }

    /** Runs the generation steps after the chunk's status up to the target: the noise fills the terrain. */
    protected void generate(ChunkAccess chunk, ChunkStatus target) {
        if (!chunk.getPersistedStatus().isOrAfter(ChunkStatus.NOISE) && target.isOrAfter(ChunkStatus.NOISE)
                && generator instanceof NoiseBasedChunkGenerator noise) {
            noise.fillFromNoise(chunk, randomState, level.structureManager());
        }
        chunk.setPersistedStatus(target);
    }

    protected CompoundTag write(ChunkAccess chunk) {
        return net.minecraft.world.level.chunk.storage.SerializableChunkData.copyOf(level, level.palettedContainerFactory(), chunk).write();
    }

    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        tickets.merge(pos.pack(), 1, Integer::sum);
    }

    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        tickets.computeIfPresent(pos.pack(), (k, n) -> n > 1 ? n - 1 : null);
    }

    /** Unloads the chunks that no ticket holds; their tags are already stored. */
    public void tick(BooleanSupplier hasTimeLeft, boolean tickChunks) {
        loaded.keySet().removeIf(key -> !tickets.containsKey(key));
    }

    public void save(boolean flush) {
        chunkMap.flush();
    }
}
