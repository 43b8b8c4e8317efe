// Stand-in for Minecraft's density function API: a node of a terrain density graph, compiled into samplers.
package net.minecraft.world.level.levelgen.densityfunction;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderGetter;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public interface DensityFunction {
    /** A node written with its type name ("type") and fields. */
    Codec<DensityFunction> DIRECT_CODEC = Codec.lazyInitialized(DensityFunctions::directCodec);

    DensitySampler compileSampler(CompileContext context);

    /** This node with each child replaced by rule.rewrite(child); this very node when no child changed. */
    DensityFunction rewriteChildren(DfRewriteRule rule);

    Interval range();

    /** Bit set of the axes the value depends on, see axesFrom. */
    @Axes int domainAxes();

    default MapCodec<? extends DensityFunction> codec() {
        throw new UnsupportedOperationException("Stand-in density functions are not encoded");
    }

    static int axesFrom(Direction.Axis axis) {
        return 1 << axis.ordinal();
    }

    /** Marks an int holding axis bits. */
    @Target(ElementType.TYPE_USE)
    @interface Axes {}

    /** What compiling needs: the world seed and the noise parameters, with one noise per key. */
    final class CompileContext {
        private final long seed;
        private final HolderGetter<NormalNoise.NoiseParameters> noises;
        private final Map<ResourceKey<NormalNoise.NoiseParameters>, NormalNoise> made = new HashMap<>();

        public CompileContext(long seed, HolderGetter<NormalNoise.NoiseParameters> noises) {
            this.seed = seed;
            this.noises = noises;
        }

        public synchronized NormalNoise noise(ResourceKey<NormalNoise.NoiseParameters> key) {
            return made.computeIfAbsent(key, k -> new NormalNoise(
                    seed ^ k.location().toString().hashCode() * 0x9E3779B97F4A7C15L, noises.getOrThrow(k).value()));
        }
    }
}
