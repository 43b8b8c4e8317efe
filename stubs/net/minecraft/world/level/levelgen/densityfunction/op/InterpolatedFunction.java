// Stand-in for Minecraft's interpolated density node: samples its input at cell corners and interpolates trilinearly.
package net.minecraft.world.level.levelgen.densityfunction.op;

import net.minecraft.util.Interval;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;

public record InterpolatedFunction(DensityFunction input, int cellSizeXz, int cellSizeY) implements DensityFunction {
    @Override
    public DensitySampler compileSampler(CompileContext context) {
        DensitySampler in = input.compileSampler(context);
        return (c, x, y, z) -> {
            int x0 = Math.floorDiv(x, cellSizeXz) * cellSizeXz, y0 = Math.floorDiv(y, cellSizeY) * cellSizeY;
            int z0 = Math.floorDiv(z, cellSizeXz) * cellSizeXz;
            float fx = (x - x0) / (float) cellSizeXz, fy = (y - y0) / (float) cellSizeY, fz = (z - z0) / (float) cellSizeXz;
            if (fx == 0 && fy == 0 && fz == 0) return in.sampleValue(c, x0, y0, z0);
            int x1 = x0 + cellSizeXz, y1 = y0 + cellSizeY, z1 = z0 + cellSizeXz;
            return Mth.lerp3(fx, fy, fz,
                    in.sampleValue(c, x0, y0, z0), in.sampleValue(c, x1, y0, z0),
                    in.sampleValue(c, x0, y1, z0), in.sampleValue(c, x1, y1, z0),
                    in.sampleValue(c, x0, y0, z1), in.sampleValue(c, x1, y0, z1),
                    in.sampleValue(c, x0, y1, z1), in.sampleValue(c, x1, y1, z1));
        };
    }

    @Override
    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        DensityFunction in = rule.rewrite(input);
        return in == input ? this : new InterpolatedFunction(in, cellSizeXz, cellSizeY);
    }

    @Override public Interval range() { return input.range(); }
    @Override public int domainAxes() { return input.domainAxes(); }
}
