package net.calnolor.farlands.gen;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.util.Interval;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunctions;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.densityfunction.ScopedDensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.op.InterpolatedFunction;

import org.jspecify.annotations.Nullable;

/**
 * Shares the corner values between nearby sample volumes.
 * <p>
 * A volume wrapped by an interpolator fills from trilinear interpolation of cell
 * corner values. The corners live on a fixed world grid that nearby volumes
 * share, so each corner is evaluated once per area instead of once per volume.
 * <p>
 * The cache only serves volumes between {@link #begin} and {@link #end}; outside
 * that, the plain interpolator is used.
 */
final class CornerCache {

    /**
     * Samplers look the cache up under this key; if the context holds nothing under it, every
     * volume takes the plain interpolator.
     */
    static final ContextKey<CornerCache> KEY =
            new ContextKey<>(Identifier.fromNamespaceAndPath("calnolor", "corner_cache"));

    /**
     * Vertical extent of every corner grid, fixed for the cache's lifetime, unlike the X/Z area
     * set by begin.
     */
    private final int minY;
    private final int maxY;

    // One slot per interpolated function in the graph, indexed by its id.
    private final List<Corners> nodes = new ArrayList<>();

    /**
     * While false, sampleVolume bypasses the corner grids entirely.
     */
    private boolean active;
    private int minBlockX, minBlockZ, maxBlockX, maxBlockZ;
    /**
     * Bumped by each begin; a Corners whose own generation differs is reset before use.
     */
    private int generation;

    CornerCache(int minY, int maxY) {
        this.minY = minY;
        this.maxY = maxY;
    }

    /** Replaces every interpolator with an equivalent cached variant, or the graph unchanged. */
    static DensityFunction wrap(DensityFunction density) {
        // Ids start at zero for every wrap, so they index the nodes list from its start.
        Rewrite rewrite = new Rewrite();
        try {
            DensityFunction rewritten = rewrite.rewrite(density);
            // With no interpolator found, the caller gets back the very same graph object.
            return rewrite.count > 0 ? rewritten : density;
        } catch (RuntimeException e) {
            // Any failure while rewriting leaves terrain on the unmodified graph.
            return density;
        }
    }

    /**
     * Bounds are block coordinates and taken as inclusive by Corners.reset.
     */
    void begin(int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ) {
        this.minBlockX = minBlockX;
        this.minBlockZ = minBlockZ;
        this.maxBlockX = maxBlockX;
        this.maxBlockZ = maxBlockZ;
        // New area: stamps from a prior area must not hit.
        this.generation++;
        this.active = true;
    }

    /**
     * Leaves the grids and their values in place; the next begin invalidates them through the
     * generation.
     */
    void end() {
        this.active = false;
    }

    /**
     * Called with an id from the rewrite; the list grows with empty slots up to it.
     */
    private @Nullable Corners corners(int id, int cellXz, int cellY) {
        while (this.nodes.size() <= id) {
            this.nodes.add(null);
        }
        Corners node = this.nodes.get(id);
        if (node == null || node.cellXz != cellXz || node.cellY != cellY) {
            // Slot empty or holding another cell shape: give it over to the caller.
            node = new Corners(cellXz, cellY);
            this.nodes.set(id, node);
        }
        // First use in a new area: recompute the grid and invalidate all stamps, keeping the
        // buffers.
        if (node.generation != this.generation) {
            node.reset(this.generation, this.minBlockX, this.minBlockZ, this.maxBlockX, this.maxBlockZ,
                    this.minY, this.maxY);
        }
        return node;
    }

    // What the wrapper turns each interpolator into: behaves like the
    // InterpolatedFunction it replaces, and only differs in how its volumes fill.
    private record Cached(DensityFunction input, int cellSizeXz, int cellSizeY, int id) implements DensityFunction {

        /**
         * The input sampler evaluates corners; the plain one serves single samples and volumes the
         * cache won't take. The reciprocals let fillCell multiply instead of divide.
         */
        @Override
        public DensitySampler compileSampler(DensityFunction.CompileContext context) {
            // The plain interpolator serves single samples and the fallback path.
            return new Sampler(this.input.compileSampler(context),
                    new InterpolatedFunction(this.input, this.cellSizeXz, this.cellSizeY).compileSampler(context),
                    this.cellSizeXz, this.cellSizeY, 1f / this.cellSizeXz, 1f / this.cellSizeY, this.id);
        }

        /**
         * Keeps the id, so the rewritten node still maps to the same corner slot.
         */
        @Override
        public DensityFunction rewriteChildren(DfRewriteRule rule) {
            DensityFunction rewritten = rule.rewrite(this.input);
            return rewritten == this.input ? this : new Cached(rewritten, this.cellSizeXz, this.cellSizeY, this.id);
        }

        @Override
        public Interval range() {
            return this.input.range();
        }

        @Override
        public @Axes int domainAxes() {
            return this.input.domainAxes();
        }

        // Never encoded.
        public MapCodec<? extends DensityFunction> codec() {
            throw new UnsupportedOperationException("Distant terrain cache is never encoded");
        }
    }

    // One interpolated function's corner values on a fixed world grid, with a
    // validity stamp beside each value, since any float is a legal value and
    // none can mean "absent".
    private static final class Corners {
        final int cellXz;
        final int cellY;

        // Grid covered by the buffers, in cells, and the generation it was set up for.
        int generation = -1;
        int originX, originY, originZ;
        int sizeX, sizeY, sizeZ;
        float[] values = {};
        int[] stamps = {};
        int stamp;

        Corners(int cellXz, int cellY) {
            this.cellXz = cellXz;
            this.cellY = cellY;
        }

        /**
         * Grid bounds are in cells. The buffers are reused when large enough, and a new stamp
         * invalidates every value without clearing them.
         */
        void reset(int generation, int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ,
                   int minY, int maxY) {
            this.generation = generation;

            // The grid spans the area plus one corner past its far edge.
            this.originX = Math.floorDiv(minBlockX, this.cellXz);
            this.originZ = Math.floorDiv(minBlockZ, this.cellXz);
            this.originY = Math.floorDiv(minY, this.cellY);
            // For example cellXz 4, blocks -10..21: originX is -3 and floorDiv(21, 4) is 5, so
            // sizeX = 5 + 3 + 2 = 10, corners -3..6. One of the 2 makes the range inclusive; the
            // other adds the far corner.
            this.sizeX = Math.floorDiv(maxBlockX, this.cellXz) - this.originX + 2;
            this.sizeZ = Math.floorDiv(maxBlockZ, this.cellXz) - this.originZ + 2;
            this.sizeY = Math.floorDiv(maxY, this.cellY) - this.originY + 2;

            int size = this.sizeX * this.sizeY * this.sizeZ;

            // Buffers only ever grow, and a smaller area keeps the larger arrays.
            if (this.values.length < size) {
                this.values = new float[size];
                this.stamps = new int[size];
                // Fresh stamps are all 0 and the counter below becomes 1, so 0 never marks a live
                // value.
                this.stamp = 0;
            }
            this.stamp++;
            if (this.stamp == Integer.MAX_VALUE) {
                // Counter about to wrap: clear every stamp and restart.
                Arrays.fill(this.stamps, 0);
                this.stamp = 1;
            }
        }

        /**
         * Takes the first corner and the corner count per axis; true only when every one of them
         * lies inside the grid.
         */
        boolean covers(int cx, int cy, int cz, int nx, int ny, int nz) {
            return cx >= this.originX && cy >= this.originY && cz >= this.originZ
                    && cx + nx <= this.originX + this.sizeX
                    && cy + ny <= this.originY + this.sizeY
                    && cz + nz <= this.originZ + this.sizeZ;
        }

        /**
         * Z outermost, then X, with Y innermost, so a column's heights are adjacent. For example
         * sizeX 10, sizeY 5: (dz * 10 + dx) * 5 + dy.
         */
        int index(int cx, int cy, int cz) {
            return ((cz - this.originZ) * this.sizeX + cx - this.originX) * this.sizeY
                    + (cy - this.originY);
        }

        // Evaluates every unstamped corner the volume touches, grouping consecutive
        // heights with the same missing X/Z bounds into one source call.
        void ensure(SamplerContext context, DensitySampler input,
                    int cx0, int cy0, int cz0, int nx, int ny, int nz) {
            // -1 while no run is open; otherwise the height where the open run began, with its X/Z
            // bounds in rx0..rz1.
            int runStart = -1;
            int rx0 = 0, rx1 = 0, rz0 = 0, rz1 = 0;
            // The last run is closed one past the end, so it is filled like any other.
            for (int ly = 0; ly <= ny; ly++) {
                // Bounding box, per height, of the corners still unstamped; stays empty (min above
                // max) when none are.
                int mx0 = Integer.MAX_VALUE, mx1 = Integer.MIN_VALUE;
                int mz0 = Integer.MAX_VALUE, mz1 = Integer.MIN_VALUE;

                if (ly < ny) {
                    int cy = cy0 + ly;
                    for (int z = 0; z < nz; z++) {
                        for (int x = 0; x < nx; x++) {
                            if (this.stamps[index(cx0 + x, cy, cz0 + z)] != this.stamp) {
                                if (x < mx0) mx0 = x;
                                if (x > mx1) mx1 = x;
                                if (z < mz0) mz0 = z;
                                if (z > mz1) mz1 = z;
                            }
                        }
                    }
                }

                boolean missing = mx0 <= mx1;
                // A run ends at a height with nothing missing or with a different box. The box may
                // include corners already stamped; those are sampled again but not overwritten.
                if (runStart >= 0 && (!missing
                        || mx0 != rx0 || mx1 != rx1 || mz0 != rz0 || mz1 != rz1)) {
                    fill(context, input, cx0 + rx0, cy0 + runStart, cz0 + rz0,
                            rx1 - rx0 + 1, ly - runStart, rz1 - rz0 + 1);
                    runStart = -1;
                }
                // Also reached right after closing a run, so a height with a new box opens the
                // next run at once.
                if (missing && runStart < 0) {
                    runStart = ly;
                    rx0 = mx0; rx1 = mx1; rz0 = mz0; rz1 = mz1;
                }
            }
        }

        // Origin and size in cells; the source is sampled once per corner.
        private void fill(SamplerContext context, DensitySampler input,
                          int cx, int cy, int cz, int nx, int ny, int nz) {
            // Stepping a whole cell per sample, so each buffer entry is one corner at cell * size
            // blocks.
            DensityVolume corners = new DensityVolume(nx, ny, nz,
                    cx * this.cellXz, cy * this.cellY, cz * this.cellXz,
                    this.cellXz, this.cellY, this.cellXz);

            try (ScopedDensityBuffer buffer = context.acquireBuffer(corners)) {
                input.sampleVolume(context, buffer, corners);

                for (int z = 0; z < nz; z++) {
                    for (int x = 0; x < nx; x++) {
                        for (int y = 0; y < ny; y++) {
                            int i = index(cx + x, cy + y, cz + z);

                            // Already stamped values stay untouched, even if the batch sampled
                            // them again.
                            if (this.stamps[i] != this.stamp) {
                                this.values[i] = buffer.get(corners.indexUnchecked(x, y, z));
                                this.stamps[i] = this.stamp;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Holders are looked through, and the input of a replaced interpolator is not searched
     * further.
     */
    private static final class Rewrite implements DfRewriteRule {
        // Ids are handed out in traversal order, so they line up with nodes again
        // on every rebuild of the graph.
        int count;

        @Override
        public DensityFunction rewrite(DensityFunction density) {
            // Look through holders to the function they wrap.
            DensityFunction current = density;
            while (current instanceof DensityFunctions.HolderHolder holder) {
                current = holder.function().value();
            }

            if (current instanceof InterpolatedFunction interpolated) {
                return new Cached(interpolated.input(), interpolated.cellSizeXz(), interpolated.cellSizeY(), this.count++);
            }

            DensityFunction rewritten = current.rewriteChildren(this);
            // Returns the original object, holder included, when nothing below changed, keeping
            // identity through unchanged branches.
            return rewritten == current ? density : rewritten;
        }
    }

    private record Sampler(DensitySampler input, DensitySampler plain,
                           int cellSizeXz, int cellSizeY, float cellSizeXzInv, float cellSizeYInv,
                           int id)
            implements DensitySampler {

        /**
         * Single points always go through the plain interpolator and never touch the cache.
         */
        @Override
        public float sampleValue(SamplerContext context, int blockX, int blockY, int blockZ) {
            return this.plain.sampleValue(context, blockX, blockY, blockZ);
        }

        @Override
        public void sampleVolume(SamplerContext context, DensityBuffer outputBuffer, DensityVolume volume) {
            CornerCache cache = context.getField(KEY);
            // X step; Z must match it and Y must be 1 for the cached path.
            int step = volume.stepBlockX();

            if (cache == null || !cache.active
                    || volume.stepBlockY() != 1 || volume.stepBlockZ() != step
                    || step >= this.cellSizeXz
                    || volume.sizeY() == 1 || this.cellSizeY == 1) {
                // Corners are only used for volumes with unit Y step, equal X/Z
                // steps finer than a cell, and more than one height.
                this.plain.sampleVolume(context, outputBuffer, volume);
                return;
            }

            int minX = volume.minBlockX();
            int minY = volume.minBlockY();
            int minZ = volume.minBlockZ();
            // Span in blocks, reaching past the last sample: minX 0, sizeX 4, step 4 gives samples
            // 0, 4, 8, 12 and maxBlockX 15.
            int blockSizeX = volume.sizeX() * step;
            int blockSizeY = volume.sizeY(); // step is 1 in Y
            int blockSizeZ = volume.sizeZ() * step;
            int maxBlockX = minX + blockSizeX - 1;
            int maxBlockY = minY + blockSizeY - 1;
            int maxBlockZ = minZ + blockSizeZ - 1;

            int minCellX = Math.floorDiv(minX, this.cellSizeXz);
            int minCellY = Math.floorDiv(minY, this.cellSizeY);
            int minCellZ = Math.floorDiv(minZ, this.cellSizeXz);
            int maxCellX = Math.floorDiv(maxBlockX, this.cellSizeXz);
            int maxCellY = Math.floorDiv(maxBlockY, this.cellSizeY);
            int maxCellZ = Math.floorDiv(maxBlockZ, this.cellSizeXz);

            // For example cellSizeXz 4, blocks 0..8: cells 0..2, three cells, and 8 sits on a
            // boundary, so three corners (0, 4, 8) and no fourth.
            int cellCountX = maxCellX - minCellX + 1;
            int cellCountY = maxCellY - minCellY + 1;
            int cellCountZ = maxCellZ - minCellZ + 1;

            // One corner past the last cell, unless the volume ends on a boundary.
            int cornerCountX = Math.floorMod(maxBlockX, this.cellSizeXz) == 0 ? cellCountX : cellCountX + 1;
            int cornerCountY = Math.floorMod(maxBlockY, this.cellSizeY) == 0 ? cellCountY : cellCountY + 1;
            int cornerCountZ = Math.floorMod(maxBlockZ, this.cellSizeXz) == 0 ? cellCountZ : cellCountZ + 1;

            // Corner grids are looked up per interpolator id.
            Corners corners = cache.corners(this.id, this.cellSizeXz, this.cellSizeY);

            // A volume reaching outside the area grid is filled by the plain interpolator.
            if (corners == null || !corners.covers(minCellX, minCellY, minCellZ,
                    cornerCountX, cornerCountY, cornerCountZ)) {
                this.plain.sampleVolume(context, outputBuffer, volume);
                return;
            }

            // All corner values evaluated up front, so the fill below only reads them.
            corners.ensure(context, this.input, minCellX, minCellY, minCellZ,
                    cornerCountX, cornerCountY, cornerCountZ);

            // Read only after ensure, which writes these values but never replaces the array.
            float[] v = corners.values;

            for (int cz = 0; cz < cellCountZ; cz++) {
                // Clamped to the last corner at the far edge.
                int cz1 = Math.min(cz + 1, cornerCountZ - 1);

                for (int cx = 0; cx < cellCountX; cx++) {
                    // When the volume ends on a boundary, the last cell reuses its near corner;
                    // only its alpha-0 blocks fall inside the volume, so the result is exact.
                    int cx1 = Math.min(cx + 1, cornerCountX - 1);

                    float v000 = v[corners.index(minCellX + cx, minCellY, minCellZ + cz)];
                    float v100 = v[corners.index(minCellX + cx1, minCellY, minCellZ + cz)];
                    float v001 = v[corners.index(minCellX + cx, minCellY, minCellZ + cz1)];
                    float v101 = v[corners.index(minCellX + cx1, minCellY, minCellZ + cz1)];

                    // Sweep up the column so the lower corners carry across:
                    // the only new reads are the upper four.
                    for (int cy = 0; cy < cellCountY; cy++) {
                        int cy1 = Math.min(cy + 1, cornerCountY - 1);

                        float v010 = v[corners.index(minCellX + cx, minCellY + cy1, minCellZ + cz)];
                        float v110 = v[corners.index(minCellX + cx1, minCellY + cy1, minCellZ + cz)];
                        float v011 = v[corners.index(minCellX + cx, minCellY + cy1, minCellZ + cz1)];
                        float v111 = v[corners.index(minCellX + cx1, minCellY + cy1, minCellZ + cz1)];

                        // Cell origin relative to the volume, in blocks.
                        int cellOutputX = (minCellX + cx) * this.cellSizeXz - minX;
                        // Negative when the volume starts inside this cell; fillCell clips that
                        // part away.
                        int cellOutputY = (minCellY + cy) * this.cellSizeY - minY;
                        int cellOutputZ = (minCellZ + cz) * this.cellSizeXz - minZ;

                        fillCell(outputBuffer, volume, step,
                                blockSizeX, blockSizeY, blockSizeZ,
                                cellOutputX, cellOutputY, cellOutputZ,
                                v000, v100, v010, v110, v001, v101, v011, v111);

                        v000 = v010;
                        v100 = v110;
                        v001 = v011;
                        v101 = v111;
                    }
                }
            }
        }

        // Interpolates one cell into the output, keeping only blocks on the volume's step.
        private void fillCell(DensityBuffer outputBuffer, DensityVolume volume, int step,
                              int blockSizeX, int blockSizeY, int blockSizeZ,
                              int cellOutputX, int cellOutputY, int cellOutputZ,
                              float v000, float v100, float v010, float v110,
                              float v001, float v101, float v011, float v111) {
            // Skips the part of a cell lying before the volume's start.
            int x0 = Math.max(0, -cellOutputX);
            int y0 = Math.max(0, -cellOutputY);
            int z0 = Math.max(0, -cellOutputZ);
            // Clipped to the volume.
            int x1 = Math.min(this.cellSizeXz, blockSizeX - cellOutputX) - 1;
            int y1 = Math.min(this.cellSizeY, blockSizeY - cellOutputY) - 1;
            int z1 = Math.min(this.cellSizeXz, blockSizeZ - cellOutputZ) - 1;

            for (int z = z0; z <= z1; z++) {
                int outputZ = cellOutputZ + z;
                // outputZ is never negative after clipping, so % tests the step exactly.
                if (outputZ % step != 0) continue;
                float alphaZ = z * this.cellSizeXzInv;

                // Z-lerped edges, computed once per row.
                float v00 = Mth.lerp(alphaZ, v000, v001);
                float v01 = Mth.lerp(alphaZ, v010, v011);
                float v10 = Mth.lerp(alphaZ, v100, v101);
                float v11 = Mth.lerp(alphaZ, v110, v111);

                for (int x = x0; x <= x1; x++) {
                    int outputX = cellOutputX + x;
                    if (outputX % step != 0) continue;
                    float alphaX = x * this.cellSizeXzInv;
                    float low = Mth.lerp(alphaX, v00, v10);
                    float high = Mth.lerp(alphaX, v01, v11);
                    // Y is linear within the cell, so each height adds a fixed step instead of
                    // another lerp.
                    float valueStep = (high - low) * this.cellSizeYInv;
                    float value = low + valueStep * y0;

                    // outputX and outputZ are multiples of step here, so they divide exactly.
                    int outputIndex = volume.indexUnchecked(outputX / step, cellOutputY + y0, outputZ / step);

                    // Consecutive heights get consecutive indices, relying on Y being the volume's
                    // innermost index axis.
                    for (int y = y0; y <= y1; y++) {
                        outputBuffer.set(outputIndex++, value);
                        value += valueStep;
                    }
                }
            }
        }
    }
}
