package net.calnolor.farlands.lod;

import net.minecraft.world.level.block.Block;

/**
 * The terrain of one tile: for every cell, its spans, top-down, in a grid with a
 * one-cell ring around the {@code SIZE x SIZE} interior.
 * Each cell's lower bound counts at most 48 blocks below the top of each span.
 */
public final class LodTile {
    public static final int SIZE = 64;
    /** log2 of {@link #SIZE}. */
    public static final int SHIFT = 6;
    /** Grid stride including the boundary ring ({@link #CELLS} cells total). */
    public static final int STRIDE = SIZE + 2;
    /**
     * 66 * 66 = 4356 cells, so offsets hold 4357 entries.
     */
    public static final int CELLS = STRIDE * STRIDE;
    /**
     * At level 7 a tile covers 64 << 7 = 8192 blocks per side.
     */
    public static final int MAX_LEVEL = 7;

    public final int level;
    /** Tile origin in tile units of this level (block origin = tile * blockSize). */
    public final int tx;
    public final int tz;

    /** Length {@link #CELLS} + 1: the cell's kept spans are [offsets[c], offsets[c + 1]). */
    public final int[] offsets;
    /** Spans, top-down per cell. */
    public final long[] spans;

    public final int minY;
    public final int maxY;
    /** Lowest ground top over the interior cells, fluid spans on top skipped. */
    public final int surfaceY;
    public final long realMask;
    public final boolean complete;

    public LodTile(int level, int tx, int tz, int[] offsets, long[] spans, long realMask, boolean complete) {
        this.level = level;
        this.tx = tx;
        this.tz = tz;
        this.offsets = offsets;
        this.spans = spans;
        this.realMask = realMask;
        this.complete = complete;
        int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE, surface = Integer.MAX_VALUE;
        // Only interior cells feed the bounds; ring cells are ignored.
        for (int z = 0; z < SIZE; z++) {
            for (int x = 0; x < SIZE; x++) {
                int c = cell(x, z);
                int from = offsets[c], to = offsets[c + 1];
                if (from == to) continue;
                hi = Math.max(hi, Span.top(spans[from]));
                // Each span counts at most 48 blocks below its top.
                int low = Span.top(spans[from]);
                for (int i = from; i < to; i++) {
                    // Example: a span from 20 up to 100 counts only down to 52.
                    low = Math.min(low, Math.max(Span.bottom(spans[i]), Span.top(spans[i]) - 48));
                }
                lo = Math.min(lo, low);
                // Skip fluid spans from the top to reach the ground; a column of only
                // fluid keeps its last span.
                int ground = from;
                // Spans run top-down, so this walks past the fluid lying over the ground.
                while (ground + 1 < to && !Block.stateById(Span.state(spans[ground])).getFluidState().isEmpty()) {
                    ground++;
                }
                surface = Math.min(surface, Span.top(spans[ground]));
            }
        }
        // A tile without interior spans reports 0 for both bounds and its surface at minY.
        this.minY = lo == Integer.MAX_VALUE ? 0 : lo;
        this.maxY = hi == Integer.MIN_VALUE ? 0 : hi;
        this.surfaceY = surface == Integer.MAX_VALUE ? this.minY : surface;
    }

    /** Cell of interior column {@code (x, z)} in 0..63; ring cells are x/z == -1 or SIZE. */
    public static int cell(int x, int z) {
        // Examples: (-1, -1) is 0, (0, 0) is 67, (64, 64) is 4355.
        return (z + 1) * STRIDE + (x + 1);
    }

    /** Number of kept spans of a cell (0 = no terrain there). */
    public int count(int x, int z) {
        int c = cell(x, z);
        return offsets[c + 1] - offsets[c];
    }

    /** Index of the top-most kept span of a cell. */
    public int first(int x, int z) {
        return offsets[cell(x, z)];
    }

    /** Top of the column's highest span, or {@link Integer#MIN_VALUE} for an empty column. */
    public int topY(int x, int z) {
        int c = cell(x, z);
        return offsets[c] == offsets[c + 1] ? Integer.MIN_VALUE : Span.top(spans[offsets[c]]);
    }

    /** No spans at all. */
    public boolean isEmpty() {
        return spans.length == 0;
    }

    public long key() {
        return key(level, tx, tz);
    }

    public int blockSize() {
        return SIZE << level;
    }

    public int originX() {
        return tx * blockSize();
    }

    public int originZ() {
        return tz * blockSize();
    }

    /** level in the top bits, then tx and tz, 29 bits each. */
    public static long key(int level, int tx, int tz) {
        // tx and tz keep only their low 29 bits, so only -2^28..2^28-1 round-trip; level takes
        // bits 58 and up.
        return ((long) level << 58) | ((tx & 0x1fff_ffffL) << 29) | (tz & 0x1fff_ffffL);
    }

    public static int keyLevel(long key) {
        return (int) (key >>> 58);
    }

    public static int keyX(long key) {
        // Shifting left drops the level, and the arithmetic shift right sign-extends the 29-bit
        // tx.
        return (int) (key << 6 >> 35);
    }

    public static int keyZ(long key) {
        // The same for tz, which sits in the low 29 bits.
        return (int) (key << 35 >> 35);
    }
}
