// Stand-in for Minecraft's range-choice density node: one branch while the input lies in [min, max), the other outside.
package net.minecraft.world.level.levelgen.densityfunction.op;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;

public record RangeChoiceFunction(DensityFunction input, double minInclusive, double maxExclusive,
        DensityFunction whenInRange, DensityFunction whenOutOfRange) implements DensityFunction {
    @Override
    public DensitySampler compileSampler(CompileContext context) {
        DensitySampler in = input.compileSampler(context);
        DensitySampler inside = whenInRange.compileSampler(context);
        DensitySampler outside = whenOutOfRange.compileSampler(context);
        return (c, x, y, z) -> {
            // Values are float here; Minecraft's density functions compute in double.
            float v = in.sampleValue(c, x, y, z);
            return v >= minInclusive && v < maxExclusive ? inside.sampleValue(c, x, y, z) : outside.sampleValue(c, x, y, z);
        };
    }

    @Override
    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        DensityFunction i = rule.rewrite(input), a = rule.rewrite(whenInRange), b = rule.rewrite(whenOutOfRange);
        return i == input && a == whenInRange && b == whenOutOfRange ? this
                : new RangeChoiceFunction(i, minInclusive, maxExclusive, a, b);
    }

    @Override public Interval range() { return whenInRange.range().union(whenOutOfRange.range()); }
    @Override public int domainAxes() { return input.domainAxes() | whenInRange.domainAxes() | whenOutOfRange.domainAxes(); }
}
