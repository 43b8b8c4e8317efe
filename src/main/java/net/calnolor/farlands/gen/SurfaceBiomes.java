/*
 * Estimates, for a square grid of quart columns, the surface height and the biome at that height.
 * The constructor binds the generator's surface-level estimate, with interpolation stripped, to a
 * sampler context and builds a biome resolver on the same context. compute then samples the
 * estimate once over the whole grid and resolves one biome per column, releasing pooled buffers
 * afterwards.
 */
package net.calnolor.farlands.gen;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.densityfunction.DensityBufferPool;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.densityfunction.ScopedDensityBuffer;

import org.jspecify.annotations.Nullable;

/**
 * Surface height and biome over a grid of quart columns.
 *
 * <p>The surface height comes from the generator's {@code chunkSurfaceLevel} estimate with its
 * interpolation removed; the biome is resolved at that height, clamped to the level's quart range.
 */
public final class SurfaceBiomes {
    private final DensityBufferPool pool = new DensityBufferPool(16);
    private final DensitySampler.Bound estimate;
    private final BiomeResolver resolver;
    private final int minQuart;
    private final int maxQuart;

    private SurfaceBiomes(GenWorld world, NoiseBasedChunkGenerator generator) {
        NoiseGeneratorSettings settings = generator.generatorSettings().value();
        // The beardifier slot is filled with the empty value, and sampling draws its buffers from
        // the shared pool with caches on; both the estimate and the climate sampler use this
        // context.
        SamplerContext context = SamplerContext.builder()
                .setUserFields(ContextMap.builder().set(Beardifier.CONTEXT_KEY, Beardifier.EMPTY).build())
                .useBufferArena(pool)
                .enableCaches()
                .build();
        estimate = world.randomState.samplersWithContext(context).get(
                new StripInterpolation().rewrite(settings.noiseRouter().chunkSurfaceLevel()));
        resolver = generator.getBiomeSource().createResolver(
                world.randomState.createClimateSampler(context));
        NoiseSettings noise = settings.noiseSettings().clampToHeightAccessor(world.level);
        // Block Y is divided by four with a shift; for example, minY -64 and height 384 give
        // minQuart -16 and maxQuart (320 >> 2) - 1 = 79, the last quart row inside the level.
        minQuart = noise.minY() >> 2;
        maxQuart = ((noise.minY() + noise.height()) >> 2) - 1;
    }

    /** Absent unless the level uses a noise-based generator without a ceiling. */
    public static @Nullable SurfaceBiomes create(ServerLevel level) {
        return level.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator generator
                && !level.dimensionType().hasCeiling()
                ? new SurfaceBiomes(GenWorld.of(level), generator)
                : null;
    }

    /** The lowest quart row the estimate can reach. */
    public int minQuart() {
        return minQuart;
    }

    /** Surface quart-Y and biome for each column of the layout's grid. */
    public Result compute(BiomeGrid.Layout layout) {
        int side = layout.size();
        // Sample spacing in blocks, so stride 2 quarts means a sample every 8 blocks. The volume's
        // origin is the grid's first quart converted to blocks, with a single layer at Y 0.
        int interval = layout.stride() * 4;
        Holder<Biome>[] biomes = new Holder[side * side];
        int[] quartY = new int[side * side];
        DensityVolume volume = new DensityVolume(side, 1, side,
                layout.originQX() * 4, 0, layout.originQZ() * 4,
                interval, 1, interval);
        try (ScopedDensityBuffer buffer = estimate.sampleVolume(volume)) {
            for (int z = 0; z < side; z++) {
                for (int x = 0; x < side; x++) {
                    int surface = (int) Math.floor(buffer.get(volume.indexUnchecked(x, 0, z)));
                    // The shift floors for negative values too, so a surface of -5 falls in quart
                    // -2 before it is clamped to the level range.
                    int qy = Math.max(minQuart, Math.min(maxQuart, surface >> 2));
                    // Row-major with x fastest; biomes and quartY share this index.
                    int at = z * side + x;
                    quartY[at] = qy;
                    biomes[at] = resolver.getNoiseBiome(
                            layout.originQX() + x * layout.stride(), qy,
                            layout.originQZ() + z * layout.stride());
                }
            }
        } finally {
            // Release the pool's buffers before the next grid.
            pool.garbageCollect();
        }
        return new Result(biomes, quartY);
    }

    public record Result(Holder<Biome>[] biomes, int[] quartY) {
    }
}
