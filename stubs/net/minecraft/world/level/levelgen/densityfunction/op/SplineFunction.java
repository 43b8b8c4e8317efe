// Stand-in for Minecraft's spline density node: a piecewise linear map of its input through points (location, value).
package net.minecraft.world.level.levelgen.densityfunction.op;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;

public record SplineFunction(DensityFunction input, float[] locations, float[] values) implements DensityFunction {
    @Override
    public DensitySampler compileSampler(CompileContext context) {
        DensitySampler in = input.compileSampler(context);
        return (c, x, y, z) -> apply(in.sampleValue(c, x, y, z));
    }

    /**
     * Between points this stub interpolates linearly and clamps outside them; Minecraft's cubic
     * spline uses each point's derivative, both between points and beyond the end points.
     */
    float apply(float at) {
        if (at <= locations[0]) return values[0];
        for (int i = 1; i < locations.length; i++) {
            if (at < locations[i]) {
                float t = (at - locations[i - 1]) / (locations[i] - locations[i - 1]);
                return values[i - 1] + t * (values[i] - values[i - 1]);
            }
        }
        return values[values.length - 1];
    }

    @Override
    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        DensityFunction in = rule.rewrite(input);
        return in == input ? this : new SplineFunction(in, locations, values);
    }

    @Override
    public Interval range() {
        double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
        for (float v : values) {
            lo = Math.min(lo, v);
            hi = Math.max(hi, v);
        }
        return new Interval(lo, hi);
    }

    @Override public int domainAxes() { return input.domainAxes(); }
}
