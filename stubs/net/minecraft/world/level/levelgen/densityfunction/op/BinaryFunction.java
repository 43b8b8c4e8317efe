// Stand-in for Minecraft's binary density node: sum, product, minimum or maximum of two nodes.
package net.minecraft.world.level.levelgen.densityfunction.op;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;

public record BinaryFunction(Type type, DensityFunction left, DensityFunction right) implements DensityFunction {
    public enum Type { ADD, MUL, MIN, MAX }

    @Override
    public DensitySampler compileSampler(CompileContext context) {
        DensitySampler a = left.compileSampler(context);
        DensitySampler b = right.compileSampler(context);
        return switch (type) {
            case ADD -> (c, x, y, z) -> a.sampleValue(c, x, y, z) + b.sampleValue(c, x, y, z);
            case MUL -> (c, x, y, z) -> a.sampleValue(c, x, y, z) * b.sampleValue(c, x, y, z);
            case MIN -> (c, x, y, z) -> Math.min(a.sampleValue(c, x, y, z), b.sampleValue(c, x, y, z));
            case MAX -> (c, x, y, z) -> Math.max(a.sampleValue(c, x, y, z), b.sampleValue(c, x, y, z));
        };
    }

    @Override
    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        DensityFunction l = rule.rewrite(left);
        DensityFunction r = rule.rewrite(right);
        return l == left && r == right ? this : new BinaryFunction(type, l, r);
    }

    @Override
    public Interval range() {
        Interval a = left.range(), b = right.range();
        return switch (type) {
            case ADD -> new Interval(a.min() + b.min(), a.max() + b.max());
            case MUL -> {
                double p = a.min() * b.min(), q = a.min() * b.max(), r = a.max() * b.min(), s = a.max() * b.max();
                yield new Interval(Math.min(Math.min(p, q), Math.min(r, s)), Math.max(Math.max(p, q), Math.max(r, s)));
            }
            case MIN -> new Interval(Math.min(a.min(), b.min()), Math.min(a.max(), b.max()));
            case MAX -> new Interval(Math.max(a.min(), b.min()), Math.max(a.max(), b.max()));
        };
    }

    @Override
    public int domainAxes() { return left.domainAxes() | right.domainAxes(); }
}
