// Stand-in for Minecraft's noise density node: a seeded noise by key, scaled per axis (yScale 0 gives 2D noise).
package net.minecraft.world.level.levelgen.densityfunction.generator;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public record NoiseFunction(ResourceKey<NormalNoise.NoiseParameters> noise, double xzScale, double yScale)
        implements DensityFunction {
    @Override
    public DensitySampler compileSampler(CompileContext context) {
        NormalNoise sampled = context.noise(noise);
        return (c, x, y, z) -> (float) sampled.getValue(x * xzScale, y * yScale, z * xzScale);
    }

    @Override public DensityFunction rewriteChildren(DfRewriteRule rule) { return this; }
    /**
     * The range is fixed at -1 to 1 here; Minecraft's noise node takes it from the noise's own
     * maximum value, which can exceed 1.
     */
    @Override public Interval range() { return new Interval(-1, 1); }

    @Override
    public int domainAxes() {
        int xz = DensityFunction.axesFrom(Direction.Axis.X) | DensityFunction.axesFrom(Direction.Axis.Z);
        return yScale == 0 ? xz : xz | DensityFunction.axesFrom(Direction.Axis.Y);
    }
}
