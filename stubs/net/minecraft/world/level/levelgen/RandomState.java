// Stand-in for Minecraft's RandomState: a noise router seeded for one world (samplers, climate, materials, randoms).
package net.minecraft.world.level.levelgen;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.HolderGetter;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySamplerSet;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.material.MaterialSystem;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public final class RandomState {
    private final long seed;
    private final NoiseRouter router;
    private final DensityFunction.CompileContext compile;
    private final MaterialSystem surfaceSystem;
    private final Map<Identifier, PositionalRandomFactory> randoms = new ConcurrentHashMap<>();

    private RandomState(HolderGetter<NormalNoise.NoiseParameters> noises, long seed, BlockState defaultBlock, NoiseRouter router) {
        this.seed = seed;
        this.router = router;
        this.compile = new DensityFunction.CompileContext(seed, noises);
        this.surfaceSystem = new MaterialSystem(compile, defaultBlock, router.preliminarySurfaceLevel());
    }

    public static RandomState create(HolderGetter<NormalNoise.NoiseParameters> noises, long seed, NoiseGeneratorSettings settings) {
        return new RandomState(noises, seed, settings.defaultBlock(), settings.noiseRouter());
    }

    /**
     * The legacy flag and sea level are ignored, whereas Minecraft chooses legacy or Xoroshiro
     * randoms by that flag.
     */
    public static RandomState create(HolderGetter<NormalNoise.NoiseParameters> noises, long seed, boolean legacy,
            BlockState defaultBlock, int seaLevel, NoiseRouter router) {
        return new RandomState(noises, seed, defaultBlock, router);
    }

    public DensitySamplerSet samplersWithContext(SamplerContext context) { return new DensitySamplerSet(compile, context); }

    public Climate.Sampler createClimateSampler(SamplerContext context) {
        DensitySamplerSet set = samplersWithContext(context);
        return new Climate.Sampler(set.get(router.temperature()), set.get(router.vegetation()), set.get(router.continents()),
                set.get(router.erosion()), set.get(router.depth()), set.get(router.ridges()));
    }

    public MaterialSystem surfaceSystem() { return surfaceSystem; }

    public PositionalRandomFactory getOrCreateRandomFactory(Identifier name) {
        // Seeds from the world seed and the name's hash code, unlike Minecraft, which derives the
        // factory by hashing the name through the world's positional random.
        return randoms.computeIfAbsent(name, n -> new PositionalRandomFactory(RandomSupport.mix(seed ^ n.toString().hashCode())));
    }
}
