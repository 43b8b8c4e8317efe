/*
 * Rewrites a density-function tree so that cave carving is dropped and the terrain shape is kept.
 * Each entry point builds a fresh rule, which rewrites recursively through rewriteChildren and
 * sets found whenever it collapses a node. The rebuilt tree is used only if found is set. Two
 * identity-keyed memo tables record, per unwrapped node, whether its subtree contains a spline or
 * a noise, so shared subtrees are scanned once per rewrite.
 */
package net.calnolor.farlands.gen;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.Direction;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunctions;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.generator.NoiseFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.BinaryFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.InterpolatedFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.RangeChoiceFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.SplineFunction;

/**
 * Removes cave carving from a density function.
 *
 * <p>A {@code min(shape, carver)} node, where one side contains a spline and the other is a
 * Y-dependent noise that does not, collapses to the spline side. Unrecognized nodes pass through
 * untouched; if nothing was removed, or the rewrite fails, the original function is returned.
 */
final class StripCaves implements DfRewriteRule {
    /**
     * Bit mask tested against domainAxes() to tell whether a function varies with Y.
     */
    private static final int Y_AXIS = DensityFunction.axesFrom(Direction.Axis.Y);

    private boolean found;
    /**
     * When true, interpolated subtrees are returned as they are and never searched for carving.
     */
    private final boolean outside;
    /**
     * When true, a range choice whose input and in-range branch rewrite to the same node is
     * replaced by that input.
     */
    private final boolean shape;
    private final Map<DensityFunction, Boolean> shaped = new IdentityHashMap<>();
    private final Map<DensityFunction, Boolean> noisy = new IdentityHashMap<>();

    private StripCaves(boolean outside, boolean shape) {
        this.outside = outside;
        this.shape = shape;
    }

    static DensityFunction apply(DensityFunction function) {
        return apply(function, false, false);
    }

    static DensityFunction outsideCells(DensityFunction function) {
        return apply(function, true, false);
    }

    static DensityFunction terrainShape(DensityFunction function) {
        return apply(function, false, true);
    }

    private static DensityFunction apply(DensityFunction function, boolean outside, boolean shape) {
        StripCaves rule = new StripCaves(outside, shape);
        try {
            DensityFunction result = rule.rewrite(function);
            // A RuntimeException, or a rewrite that removed nothing, yields the input object
            // itself, so callers can check by identity whether stripping happened.
            return rule.found ? result : function;
        } catch (RuntimeException e) {
            return function;
        }
    }

    @Override
    public DensityFunction rewrite(DensityFunction function) {
        DensityFunction current = unwrap(function);
        if (outside && current instanceof InterpolatedFunction) {
            return function;
        }
        if (shape && current instanceof RangeChoiceFunction choice) {
            DensityFunction input = rewrite(choice.input());
            DensityFunction inRange = rewrite(choice.whenInRange());
            // Compared after unwrapping, so a holder and the function it points to match; when
            // they differ, both branches are rewritten again by rewriteChildren below.
            if (unwrap(input) == unwrap(inRange)) {
                found = true;
                return input;
            }
        }
        if (current instanceof BinaryFunction binary && binary.type() == BinaryFunction.Type.MIN) {
            boolean left = shaped(binary.left());
            boolean right = shaped(binary.right());
            // Example: min(spline terrain, Y-varying noise with no spline) becomes the rewritten
            // left side; if both sides or neither side hold a spline, the node is kept and only
            // its children are rewritten.
            if (left && !right && carves(binary.right())) {
                found = true;
                return rewrite(binary.left());
            }
            if (right && !left && carves(binary.left())) {
                found = true;
                return rewrite(binary.right());
            }
        }
        DensityFunction rewritten = current.rewriteChildren(this);
        // Returning the argument when no child changed keeps holder wrappers and node identity
        // intact.
        return rewritten == current ? function : rewritten;
    }

    private boolean shaped(DensityFunction function) {
        return contains(function, shaped, SplineFunction.class::isInstance);
    }

    private boolean carves(DensityFunction function) {
        return (function.domainAxes() & Y_AXIS) != 0
                && contains(function, noisy, NoiseFunction.class::isInstance);
    }

    private boolean contains(DensityFunction function, Map<DensityFunction, Boolean> memo,
            Predicate<DensityFunction> test) {
        DensityFunction current = unwrap(function);
        Boolean known = memo.get(current);
        if (known != null) {
            return known;
        }
        // Storing false before descending makes a node that is met again during its own walk read
        // as a miss, which ends the recursion on repeated references.
        memo.put(current, Boolean.FALSE);
        boolean[] any = {test.test(current)};
        if (!any[0]) {
            // rewriteChildren is used only to visit children, each returned unchanged; the
            // one-element array lets the lambda record a hit, after which the remaining children
            // are skipped.
            current.rewriteChildren(child -> {
                if (!any[0] && contains(child, memo, test)) {
                    any[0] = true;
                }
                return child;
            });
        }
        memo.put(current, any[0]);
        return any[0];
    }

    private static DensityFunction unwrap(DensityFunction function) {
        DensityFunction current = function;
        while (current instanceof DensityFunctions.HolderHolder holder) {
            current = holder.function().value();
        }
        return current;
    }
}
