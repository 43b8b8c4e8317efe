package net.calnolor.farlands.lod;

import java.util.Arrays;

import net.minecraft.world.level.block.Block;

/**
 * Mutable tile under construction, reused per thread. Storage is a grow-at-tail pool compacted
 * when full, and build() emits the finished immutable tile with exact-size copies.
 */
public final class TileBuilder {
    private static final ThreadLocal<TileBuilder> LOCAL = ThreadLocal.withInitial(TileBuilder::new);

    /**
     * One slot per cell (4356 per tile). A cell's spans are data[starts..starts+counts).
     */
    private final int[] starts = new int[LodTile.CELLS];
    private final int[] counts = new int[LodTile.CELLS];   // 0 = empty column
    private long[] data = new long[4096];
    private long[] spare = new long[0]; // compaction double-buffer, swapped with data instead of reallocated
    private int used;
    private long[] scratch = new long[32];
    private int scratchCount;
    private boolean borrowed; // one live build per thread; nesting gets an owned instance

    public static TileBuilder borrow() {
        var builder = LOCAL.get();
        // A second borrow on a thread that has not yet reached build() gets a fresh, unpooled
        // builder. A builder that never reaches build() stays marked, so every later borrow on
        // that thread allocates.
        if (builder.borrowed) return new TileBuilder();
        builder.borrowed = true;
        return builder;
    }

    public void begin() {
        scratchCount = 0;
    }

    public void add(long span) {
        if (scratchCount > 0) {
            long prev = scratch[scratchCount - 1];
            // Merges only touching runs with identical state, biome and light. Spans must arrive
            // top first, since the new span's top must meet the previous bottom.
            if (Span.state(prev) == Span.state(span) && Span.bottom(prev) == Span.top(span)
                    && Span.biome(prev) == Span.biome(span)
                    && Span.sky(prev) == Span.sky(span) && Span.block(prev) == Span.block(span)) {
                scratch[scratchCount - 1] = Span.withBottom(prev, Span.bottom(span)); // extend the touching run
                return;
            }
        }
        if (scratchCount == scratch.length) scratch = Arrays.copyOf(scratch, scratch.length * 2);
        scratch[scratchCount++] = span;
    }

    public void end(int localX, int localZ) {
        put(LodTile.cell(localX, localZ), scratch, 0, scratchCount);
    }

    /** Columnar insert: spans for one cell. */
    public void set(int localX, int localZ, long[] spans, int offset, int spanCount) {
        put(LodTile.cell(localX, localZ), spans, offset, spanCount);
    }

    /** Loads an existing tile as the base for patching. */
    public void copyFrom(LodTile tile) {
        // offsets[4356] is the tile's total span count. Its spans are contiguous, so they copy
        // straight into data and the offsets become starts.
        int total = tile.offsets[LodTile.CELLS];
        if (data.length < total) data = new long[Math.max(total, data.length * 2)];
        System.arraycopy(tile.spans, 0, data, 0, total);
        used = total;
        for (int cell = 0; cell < LodTile.CELLS; cell++) {
            starts[cell] = tile.offsets[cell];
            counts[cell] = tile.offsets[cell + 1] - tile.offsets[cell];
        }
    }

    private void put(int cell, long[] spans, int offset, int count) {
        // Replacing a cell abandons its old slots in data, which are reclaimed only by compaction.
        // A zero count leaves the cell empty.
        counts[cell] = 0;
        if (count == 0) return;
        reserve(count);
        // Reads starts only after reserve, because compaction can move every cell.
        System.arraycopy(spans, offset, data, used, count);
        starts[cell] = used;
        counts[cell] = count;
        used += count;
    }

    private void reserve(int count) {
        if (used + count <= data.length) return;
        int live = 0;
        // Only spans still referenced by a cell count as live. Abandoned slots are dropped.
        for (int cell = 0; cell < LodTile.CELLS; cell++) live += counts[cell];
        int size = data.length;
        while (live + count > size / 2) size *= 2; // compaction must end with headroom
        if (spare.length < size) spare = new long[size];
        int writeAt = 0;
        for (int cell = 0; cell < LodTile.CELLS; cell++) {
            if (counts[cell] == 0) continue;
            // Cells are packed in cell order, so no gaps remain and used equals the live count
            // afterwards.
            System.arraycopy(data, starts[cell], spare, writeAt, counts[cell]);
            starts[cell] = writeAt;
            writeAt += counts[cell];
        }
        var compacted = data; // recycled as the spare on the next pass
        data = spare;
        // The old array is kept as the next spare only if it can already hold the new size.
        spare = compacted.length >= size ? compacted : new long[0];
        used = writeAt;
    }

    // Extends a span down to the next one when the gap between them is small, unless the span
    // holds a fluid or a loose block.
    private void closeGaps(int stepGap) {
        for (int cell = 0; cell < LodTile.CELLS; cell++) {
            int count = counts[cell];
            if (count < 2) continue;
            int start = starts[cell];
            for (int i = 0; i < count - 1; i++) {
                long below = data[start + i];
                // A positive clearance means a gap between this span's bottom and the next span's
                // top. Zero or negative means they touch or overlap.
                int clearance = Span.bottom(below) - Span.top(data[start + i + 1]);
                if (clearance > 0 && clearance <= stepGap && Block.stateById(Span.state(below)).getFluidState().isEmpty()
                        && !BlockShapes.loose(Span.state(below))) {
                    // Only this span's bottom moves. The next span and the cell's span count stay
                    // unchanged.
                    data[start + i] = Span.withBottom(below, Span.top(data[start + i + 1]));
                }
            }
        }
    }

    /** Whether the cell holds any spans in this build. */
    public boolean has(int localX, int localZ) {
        return counts[LodTile.cell(localX, localZ)] > 0;
    }

    public LodTile build(int level, int originX, int originZ, long realMask, boolean complete) {
        // Level 0 keeps every gap. Level 1 closes gaps up to 8 blocks, and deeper levels close
        // gaps up to 16.
        if (level > 0) closeGaps(level == 1 ? 8 : 16);
        int[] offsets = new int[LodTile.CELLS + 1];
        int total = 0;
        for (int cell = 0; cell < LodTile.CELLS; cell++) {
            offsets[cell] = total;
            total += counts[cell];
        }
        offsets[LodTile.CELLS] = total;
        long[] spans = new long[total];
        for (int cell = 0; cell < LodTile.CELLS; cell++) {
            if (counts[cell] > 0) System.arraycopy(data, starts[cell], spans, offsets[cell], counts[cell]);
        }
        // The tile gets its own exact-size arrays, so reusing this builder afterwards cannot alter
        // it.
        borrowed = false;
        return new LodTile(level, originX, originZ, offsets, spans, realMask, complete);
    }
}
