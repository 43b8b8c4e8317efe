// Stand-in for Minecraft's ServerChunkCache: the level's chunks, generated through its chunk generator.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseRouterData;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.block.Blocks;

public class ServerChunkCache extends ChunkSource {
    protected final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final ChunkGeneratorStructureState structureState;
    private final Map<Long, ChunkAccess> loaded = new ConcurrentHashMap<>();

    public ServerChunkCache(ServerLevel level, Path storageDir, Object fixerUpper, Object templates, Executor worker,
            ChunkGenerator generator, int viewDistance, int simulationDistance, boolean sync, Object progress) {
        this.level = level;
        this.generator = generator;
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

    /** The chunk, generated from the noise when asked to load it; null when it is not loaded and may not be. */
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        long key = ChunkPos.pack(x, z);
        ChunkAccess chunk = loaded.get(key);
        if (chunk != null || !load) return chunk;
        return loaded.computeIfAbsent(key, k -> {
            ProtoChunk made = new ProtoChunk(new ChunkPos(x, z), UpgradeData.EMPTY, level, level.palettedContainerFactory(), null);
            if (generator instanceof NoiseBasedChunkGenerator noise) noise.fillFromNoise(made, randomState, level.structureManager());
            return made;
        });
    }
}
