// Stand-in for blaze3d's TlsfAllocator: a sub-allocator of byte ranges inside one heap. Plain first-fit
// over a sorted free list with coalescing on free; offsets are real and never overlap.
package com.mojang.blaze3d.vertex;

import java.util.Map;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;

public final class TlsfAllocator {
    private final Heap heap;
    /** Free ranges: offset to size. */
    private final TreeMap<Long, Long> free = new TreeMap<>();
    private long used;

    public TlsfAllocator(Heap heap) {
        this.heap = heap;
        free.put(0L, heap.size);
    }

    public @Nullable Allocation allocate(long size, int align) {
        if (size <= 0) throw new IllegalArgumentException("size " + size);
        for (Map.Entry<Long, Long> range : free.entrySet()) {
            long start = range.getKey(), end = start + range.getValue();
            long offset = (start + align - 1) / align * align;
            if (offset + size > end) continue;
            free.remove(start);
            if (offset > start) free.put(start, offset - start);
            if (offset + size < end) free.put(offset + size, end - offset - size);
            used += size;
            return new Allocation(this, offset, size);
        }
        return null;
    }

    public void free(Allocation allocation) {
        if (allocation.owner != this || allocation.freed) throw new IllegalStateException("allocation freed twice or by another heap");
        allocation.freed = true;
        used -= allocation.size;
        long start = allocation.offset, end = start + allocation.size;
        Map.Entry<Long, Long> before = free.floorEntry(start);
        if (before != null && before.getKey() + before.getValue() == start) {
            start = before.getKey();
            free.remove(start);
        }
        Long after = free.containsKey(end) ? free.remove(end) : null;
        if (after != null) end += after;
        free.put(start, end - start);
    }

    public boolean isCompletelyFree() {
        return used == 0;
    }

    public Heap heap() {
        return heap;
    }

    public record Heap(long size) {
    }

    public static final class Allocation {
        private final TlsfAllocator owner;
        private final long offset;
        private final long size;
        private boolean freed;

        Allocation(TlsfAllocator owner, long offset, long size) {
            this.owner = owner;
            this.offset = offset;
            this.size = size;
        }

        public long getOffsetFromHeap() {
            return offset;
        }

        public long getSize() {
            return size;
        }
    }
}
