package net.calnolor.farlands.lod;

import java.util.Arrays;

/**
 * One chunk's columns, packed compressed-sparse-row style: exactly the spans that
 * exist, {@code offsets} mapping each {@code (z, x)} column to its slice.
 */
public final class ChunkColumns {
    public final int chunkX;
    public final int chunkZ;
    /** Length {@code 256 + 1}: column {@code z * 16 + x} spans [offsets[i], offsets[i + 1]). */
    public final int[] offsets;
    public final long[] spans;

    public ChunkColumns(int chunkX, int chunkZ, int[] offsets, long[] spans) {
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.offsets = offsets;
        this.spans = spans;
    }

    /** Index of the first (top-most) span of a column. */
    public int first(int x, int z) {
        // x and z must be 0..15; other values read the wrong column or run past the array.
        return offsets[z * 16 + x];
    }

    /** Number of spans in a column; {@code first..first + count} runs top-down. */
    public int count(int x, int z) {
        int i = z * 16 + x;
        return offsets[i + 1] - offsets[i];
    }

    /** Streaming builder: add columns top-down in {@code z * 16 + x} order. */
    public static final class Builder {
        /**
         * 256 columns plus the closing end offset.
         */
        private final int[] offsets = new int[257];
        private long[] spans = new long[1024];
        private int size;
        private int column;
        private int columnStart;

        /**
         * Offsets are not cleared, so every chunk must end all 256 columns again or entries from
         * the previous chunk remain.
         */
        public Builder reset() {
            size = 0;
            column = 0;
            columnStart = 0;
            return this;
        }

        public void beginColumn() {
            columnStart = size;
        }

        public void add(long span) {
            // Merging never reaches back into the previous column.
            if (size > columnStart) {
                long last = spans[size - 1];
                // Merge only with an identical span directly above, light included.
                if (Span.state(last) == Span.state(span)
                    && Span.bottom(last) == Span.top(span)
                    && Span.biome(last) == Span.biome(span)
                    && Span.sky(last) == Span.sky(span)
                    && Span.block(last) == Span.block(span)) {
                    // Relies on top-down order: the new span starts where the last one ends, so
                    // the last span is extended down to the new bottom.
                    spans[size - 1] = Span.withBottom(last, Span.bottom(span));
                    return;
                }
            }
            if (size == spans.length) spans = Arrays.copyOf(spans, spans.length * 2);
            spans[size++] = span;
        }

        public void endColumn() {
            // Spans must be added only between beginColumn and endColumn, which keeps the slices
            // contiguous.
            offsets[column] = columnStart;
            column++;
            offsets[column] = size;
        }

        public ChunkColumns build(int chunkX, int chunkZ) {
            // Both arrays are copied, so the builder can be reset and reused at once.
            return new ChunkColumns(chunkX, chunkZ, offsets.clone(), Arrays.copyOf(spans, size));
        }
    }
}
