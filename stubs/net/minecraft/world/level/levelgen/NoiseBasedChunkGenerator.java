// Stand-in for Minecraft's NoiseBasedChunkGenerator: terrain from the final density (solid above zero, fluid below
// sea level, air elsewhere).
package net.minecraft.world.level.levelgen;

import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.core.registries.Registries;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.DensityBufferPool;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.densityfunction.ScopedDensityBuffer;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
    private final Holder<NoiseGeneratorSettings> settings;

    public static final MapCodec<NoiseBasedChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            BiomeSource.CODEC.fieldOf("biome_source").forGetter(NoiseBasedChunkGenerator::getBiomeSource),
            RegistryFileCodec.create(Registries.NOISE_SETTINGS, NoiseGeneratorSettings.DIRECT_CODEC).fieldOf("settings")
                    .forGetter(NoiseBasedChunkGenerator::generatorSettings)).apply(i, NoiseBasedChunkGenerator::new));

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() { return settings; }

    @Override public int getMinY() { return settings.value().noiseSettings().minY(); }

    @Override public int getGenDepth() { return settings.value().noiseSettings().height(); }

    @Override public int getSeaLevel() { return settings.value().seaLevel(); }

    private static SamplerContext context(DensityBufferPool pool) {
        return SamplerContext.builder().setUserFields(ContextMap.builder().set(Beardifier.CONTEXT_KEY, Beardifier.EMPTY).build())
                .useBufferArena(pool).enableCaches().build();
    }

    /**
     * The structures and blender are ignored and the Beardifier is always EMPTY, whereas Minecraft
     * builds one from the structures in the chunk.
     */
    private NoiseChunk createNoiseChunk(ChunkAccess chunk, StructureManager structures, Blender blender, RandomState random,
            NoiseSettings noiseSettings) {
        DensityBufferPool pool = new DensityBufferPool(4);
        return new NoiseChunk(random.samplersWithContext(context(pool)), pool, noiseSettings, chunk.getPos());
    }

    private void doFill(NoiseChunk noiseChunk, ChunkAccess chunk) {
        DensitySampler.Bound density = noiseChunk.samplers().get(settings.value().noiseRouter().finalDensity());
        NoiseSettings range = noiseChunk.range();
        DensityVolume volume = new DensityVolume(16, range.height(), 16, chunk.getPos().getMinBlockX(), range.minY(),
                chunk.getPos().getMinBlockZ());
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        try (ScopedDensityBuffer values = density.sampleVolume(volume)) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    for (int y = 0; y < range.height(); y++) {
                        int blockY = range.minY() + y;
                        BlockState state = state(values.get(volume.indexUnchecked(x, y, z)), blockY);
                        if (!state.isAir()) chunk.setBlockState(pos.set(volume.minBlockX() + x, blockY, volume.minBlockZ() + z), state);
                    }
                }
            }
        }
    }

    /** Fills the chunk's terrain from the noise: stone, sea water and air. */
    public void fillFromNoise(ChunkAccess chunk, RandomState random, StructureManager structures) {
        NoiseSettings range = settings.value().noiseSettings().clampToHeightAccessor(chunk.getHeightAccessorForGeneration());
        try (NoiseChunk noise = createNoiseChunk(chunk, structures, Blender.empty(), random, range)) {
            doFill(noise, chunk);
        }
    }

    /**
     * No aquifers, ore veins or deep lava as in Minecraft; only the density and sea level pick
     * stone, water or air.
     */
    private BlockState state(float density, int y) {
        if (density > 0) return settings.value().defaultBlock();
        return y < settings.value().seaLevel() ? settings.value().defaultFluid() : Blocks.AIR.defaultBlockState();
    }

    private BlockState[] column(int x, int z, LevelHeightAccessor level, RandomState random) {
        NoiseSettings range = settings.value().noiseSettings().clampToHeightAccessor(level);
        DensitySampler.Bound density = random.samplersWithContext(context(new DensityBufferPool(1)))
                .get(settings.value().noiseRouter().finalDensity());
        BlockState[] states = new BlockState[range.height()];
        DensityVolume volume = new DensityVolume(1, range.height(), 1, x, range.minY(), z);
        try (ScopedDensityBuffer values = density.sampleVolume(volume)) {
            for (int y = 0; y < states.length; y++) states[y] = state(values.get(volume.indexUnchecked(0, y, 0)), range.minY() + y);
        }
        return states;
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        BlockState[] states = column(x, z, level, random);
        int minY = settings.value().noiseSettings().clampToHeightAccessor(level).minY();
        for (int y = states.length - 1; y >= 0; y--) {
            if (type.isOpaque().test(states[y])) return minY + y + 1;
        }
        return level.getMinY();
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        return new NoiseColumn(settings.value().noiseSettings().clampToHeightAccessor(level).minY(), column(x, z, level, random));
    }
}
