// Stand-in for Minecraft's density sampler set: compiles density nodes once and binds them to a context.
package net.minecraft.world.level.levelgen.densityfunction;

import java.util.IdentityHashMap;
import java.util.Map;

public final class DensitySamplerSet {
    private final DensityFunction.CompileContext compile;
    private final SamplerContext context;
    private final Map<DensityFunction, DensitySampler.Bound> bound = new IdentityHashMap<>();

    public DensitySamplerSet(DensityFunction.CompileContext compile, SamplerContext context) {
        this.compile = compile;
        this.context = context;
    }

    public DensitySampler.Bound get(DensityFunction function) {
        return bound.computeIfAbsent(function, f -> new Binding(f.compileSampler(compile), context));
    }

    private record Binding(DensitySampler sampler, SamplerContext context) implements DensitySampler.Bound {
        @Override
        public ScopedDensityBuffer sampleVolume(DensityVolume volume) {
            ScopedDensityBuffer buffer = context.acquireBuffer(volume);
            sampler.sampleVolume(context, buffer, volume);
            return buffer;
        }

        @Override
        public float sampleValue(int x, int y, int z) {
            return sampler.sampleValue(context, x, y, z);
        }
    }
}
