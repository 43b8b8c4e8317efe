// Stand-in for Minecraft's DensityFunctions: the leaf nodes (constant, Y gradient, holder) and node factories.
package net.minecraft.world.level.levelgen.densityfunction;

import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.op.BinaryFunction;

public final class DensityFunctions {
    private DensityFunctions() {}

    public static DensityFunction constant(double value) { return new Constant(value); }

    public static DensityFunction add(DensityFunction a, DensityFunction b) { return new BinaryFunction(BinaryFunction.Type.ADD, a, b); }

    public static DensityFunction mul(DensityFunction a, DensityFunction b) { return new BinaryFunction(BinaryFunction.Type.MUL, a, b); }

    public static DensityFunction min(DensityFunction a, DensityFunction b) { return new BinaryFunction(BinaryFunction.Type.MIN, a, b); }

    /** A node registered elsewhere, reached through its holder. */
    public record HolderHolder(Holder<DensityFunction> function) implements DensityFunction {
        @Override public DensitySampler compileSampler(CompileContext context) { return function.value().compileSampler(context); }

        @Override public DensityFunction rewriteChildren(DfRewriteRule rule) {
            DensityFunction inner = rule.rewrite(function.value());
            return inner == function.value() ? this : new HolderHolder(Holder.direct(inner));
        }

        @Override public Interval range() { return function.value().range(); }
        @Override public int domainAxes() { return function.value().domainAxes(); }
    }

    public record Constant(double value) implements DensityFunction {
        @Override public DensitySampler compileSampler(CompileContext context) {
            float v = (float) value;
            return (c, x, y, z) -> v;
        }

        @Override public DensityFunction rewriteChildren(DfRewriteRule rule) { return this; }
        @Override public Interval range() { return new Interval(value, value); }
        @Override public int domainAxes() { return 0; }
    }

    /** fromValue at fromY, toValue at toY, linear between and clamped outside. */
    public record YClampedGradient(int fromY, int toY, double fromValue, double toValue) implements DensityFunction {
        @Override public DensitySampler compileSampler(CompileContext context) {
            return (c, x, y, z) -> {
                double t = Math.clamp((double) (y - fromY) / (toY - fromY), 0.0, 1.0);
                return (float) (fromValue + t * (toValue - fromValue));
            };
        }

        @Override public DensityFunction rewriteChildren(DfRewriteRule rule) { return this; }
        @Override public Interval range() { return new Interval(Math.min(fromValue, toValue), Math.max(fromValue, toValue)); }
        @Override public int domainAxes() { return DensityFunction.axesFrom(Direction.Axis.Y); }
    }
}
