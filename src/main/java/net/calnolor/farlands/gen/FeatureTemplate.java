package net.calnolor.farlands.gen;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.calnolor.farlands.lod.BlockShapes;

import org.jspecify.annotations.Nullable;

/**
 * Column runs of one recorded placement of a feature, stored as a grid over the minimal
 * footprint rectangle.
 */
final class FeatureTemplate {
    /** Footprint rectangle as block offsets from the origin column. */
    final int minDx;
    final int minDz;
    final int sizeX; // footprint x extent
    final int sizeZ; // footprint z extent
    /** Highest column run top relative to the base height. */
    final int height;
    /** Farthest footprint cell from the origin in either axis. */
    final int reach;
    final boolean paints;
    /**
     * Column index is z * sizeX + x; the extra last entry holds the end of the last column.
     */
    private final int[] start; // columnIndex -> first run, sizeX * sizeZ + 1
    private final long[] runs;

    private FeatureTemplate(int minDx, int minDz, int sizeX, int sizeZ, int[] start, long[] runs,
                            boolean paints) {
        this.paints = paints;
        this.minDx = minDx;
        this.minDz = minDz;
        this.sizeX = sizeX;
        this.sizeZ = sizeZ;
        this.start = start;
        this.runs = runs;
        // Starts at 0, so height is never negative even when every run lies below the base.
        int top = 0;
        for (long run : runs) {
            top = Math.max(top, top(run));
        }
        height = top;
        // With minDx = -3 and sizeX = 5 the x reach is max(3, 1) = 3.
        reach = Math.max(Math.max(-minDx, minDx + sizeX - 1),
                Math.max(-minDz, minDz + sizeZ - 1));
    }

    /**
     * Column runs pack as (top, bottom, state): 16 bits each for top and bottom, 32 bits for
     * the state.
     */
    static int top(long run) {
        // The field is sign-extended, so heights run from -32768 to 32767.
        return (short) (int) (run >>> 48);
    }

    static int bottom(long run) {
        return (short) (int) (run >>> 32);
    }

    static int state(long run) {
        return (int) run;
    }

    private static long pack(int top, int bottom, int state) {
        // Each value is masked so negative heights do not spill into the neighbouring fields.
        return (long) (top & 0xFFFF) << 48 | (long) (bottom & 0xFFFF) << 32 | state & 0xFFFFFFFFL;
    }

    /**
     * First run index of a footprint column, or -1 when the column is outside the footprint or
     * holds no runs.
     */
    int first(int dx, int dz) {
        int x = dx - minDx;
        int z = dz - minDz;
        if (x < 0 || z < 0 || x >= sizeX || z >= sizeZ) {
            return -1;
        }

        int index = z * sizeX + x;
        // Equal start entries mean the column has no runs.
        return start[index] == start[index + 1] ? -1 : start[index];
    }

    int end(int dx, int dz) {
        // Expects offsets inside the footprint; unlike first(), this does not check them.
        return start[(dz - minDz) * sizeX + dx - minDx + 1];
    }

    long run(int index) {
        return runs[index];
    }

    /**
     * Captures a recorded cluster of block positions into column runs, top to bottom per column.
     *
     * @param anchorX origin column x the footprint offsets measure from
     * @param anchorZ origin column z the footprint offsets measure from
     * @param baseY anchor surface height; runs store block y relative to it
     * @return the template, or null when the footprint exceeds 64 blocks or nothing is kept
     */
    static @Nullable FeatureTemplate capture(LongArrayList cluster, LodGenLevel gen, int anchorX, int anchorZ, int baseY, boolean paints) {
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (int i = 0; i < cluster.size(); i++) {
            long key = cluster.getLong(i);
            minX = Math.min(minX, BlockPos.getX(key));
            maxX = Math.max(maxX, BlockPos.getX(key));
            minZ = Math.min(minZ, BlockPos.getZ(key));
            maxZ = Math.max(maxZ, BlockPos.getZ(key));
        }
        int sizeX = maxX - minX + 1;
        int sizeZ = maxZ - minZ + 1;
        // Footprints wider than 64 blocks on either axis are not captured.
        if (sizeX > 64 || sizeZ > 64) {
            return null;
        }

        LongArrayList valid = new LongArrayList(cluster.size());
        for (int i = 0; i < cluster.size(); i++) {
            long key = cluster.getLong(i);
            BlockState state = gen.placed.get(key);
            // Only non-air blocks with a stored shape id are kept.
            if (state != null && !state.isAir()
                    && BlockShapes.stored(state) != -1) {
                valid.add(key);
            }
        }
        if (valid.isEmpty()) {
            return null;
        }
        // Sort key: column index, then y descending, then the index into valid.
        long[] order = new long[valid.size()];
        for (int i = 0; i < order.length; i++) {
            long key = valid.getLong(i);
            long column = (long) (BlockPos.getZ(key) - minZ) * sizeX
                    + BlockPos.getX(key) - minX;
            // y is mapped so higher blocks sort first within a column: y 64 gives 524223 and y 63
            // gives 524224. Indices must fit in 20 bits.
            order[i] = column << 40
                    | (long) (1048575 - (BlockPos.getY(key) + 524288)) << 20 | i;
        }

        Arrays.sort(order);
        int[] start = new int[sizeX * sizeZ + 1];
        LongArrayList runs = new LongArrayList();
        int column = -1;
        int runTop = 0;
        int runBottom = 0;
        int runState = -1;

        for (long entry : order) {
            long key = valid.getLong((int) (entry & 0xFFFFF));
            int entryColumn = (int) (entry >>> 40);
            // Run heights are stored relative to baseY.
            int y = BlockPos.getY(key) - baseY;
            int state = BlockShapes.stored(gen.placed.get(key));
            if (entryColumn != column) {
                // Writes out the last run of the previous column.
                if (runState >= 0) {
                    runs.add(pack(runTop, runBottom, runState));
                }

                // Columns without blocks start where the next filled column starts.
                for (int c = column + 1; c <= entryColumn; c++) {
                    start[c] = runs.size();
                }
                column = entryColumn;
                runState = state;
                // Run tops are exclusive: a single block at y gives top y + 1 and bottom y.
                runTop = y + 1;
                runBottom = y;
            } else if (state == runState && y == runBottom - 1) {
                runBottom = y;
            } else {
                runs.add(pack(runTop, runBottom, runState));
                runState = state;
                runTop = y + 1;
                runBottom = y;
            }
        }

        if (runState >= 0) {
            runs.add(pack(runTop, runBottom, runState));
        }
        // Fills the trailing empty columns and the final end entry.
        for (int c = column + 1; c <= sizeX * sizeZ; c++) {
            start[c] = runs.size();
        }
        return new FeatureTemplate(minX - anchorX, minZ - anchorZ, sizeX, sizeZ, start, runs.toLongArray(), paints);
    }
}
