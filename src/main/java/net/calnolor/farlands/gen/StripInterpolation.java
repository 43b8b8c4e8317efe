/*
 * Walks a density-function tree and replaces each interpolation wrapper with its input, recursing
 * into the rebuilt children; holder wrappers are looked through and are not kept in the result.
 */
package net.calnolor.farlands.gen;

import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunctions;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.op.InterpolatedFunction;

/**
 * Removes interpolation wrappers from a density function, recording the largest cell size seen
 * and whether all wrappers agreed on it.
 */
final class StripInterpolation implements DfRewriteRule {
    /**
     * Zero until found is set by the first wrapper.
     */
    int cellXz;
    int cellY;
    boolean consistent = true;
    boolean found;

    @Override
    public DensityFunction rewrite(DensityFunction function) {
        DensityFunction current = function;
        while (current instanceof DensityFunctions.HolderHolder holder) {
            current = holder.function().value();
        }
        if (current instanceof InterpolatedFunction interpolated) {
            record(interpolated.cellSizeXz(), interpolated.cellSizeY());
            return rewrite(interpolated.input());
        }
        return current.rewriteChildren(this);
    }

    private void record(int xz, int y) {
        if (!found) {
            found = true;
            cellXz = xz;
            cellY = y;
            return;
        }
        // Example: cells (4, 8) then (4, 4) leave consistent false and keep (4, 8), the per-axis
        // maximum.
        if (xz != cellXz || y != cellY) {
            consistent = false;
        }
        cellXz = Math.max(cellXz, xz);
        cellY = Math.max(cellY, y);
    }
}
