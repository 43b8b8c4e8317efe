package net.calnolor.farlands.gen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;

import org.jspecify.annotations.Nullable;

/**
 * Recycles {@link DensityBuffer}s for the thread that has opened this pool.
 *
 * <p>While open, {@link #take} hands out the smallest free buffer that fits, or a new one of at
 * least the minimum capacity. Closing the pool returns every handed-out buffer to the free list
 * and keeps at most a few of them for the next round.
 */
public final class PrefillBuffers {
    /**
     * The pool a thread has opened, if any. It is read by the static take so callers need no
     * reference to the pool.
     */
    private static final ThreadLocal<PrefillBuffers> ACTIVE = new ThreadLocal<>();

    private static final int KEEP = 4;

    private final int minimum;
    private final List<Buffer> free = new ArrayList<>();
    private final List<Buffer> used = new ArrayList<>();

    PrefillBuffers(int minimum) {
        this.minimum = minimum;
    }

    /**
     * Returns null when no pool is open on the calling thread. Otherwise the buffer has its size
     * set to the request and is zero-filled.
     */
    public static @Nullable DensityBuffer take(int size) {
        PrefillBuffers buffers = ACTIVE.get();
        return buffers == null ? null : buffers.acquire(size);
    }

    void open() {
        ACTIVE.set(this);
    }

    void close() {
        // Detach first, so a take on this thread after close gets null instead of a buffer already
        // back on the free list.
        ACTIVE.remove();
        free.addAll(used);
        used.clear();
        // Earlier free entries sit ahead of the ones just returned, so those are dropped first. At
        // most KEEP (4) survive.
        while (free.size() > KEEP) {
            free.removeFirst();
        }
    }

    private DensityBuffer acquire(int size) {
        Buffer best = null;
        int index = -1;
        for (int i = 0; i < free.size(); i++) {
            Buffer candidate = free.get(i);
            // Best fit: the smallest capacity that holds the request. Because the comparison is
            // strict, the first of equal candidates wins.
            if (candidate.capacity() >= size
                    && (best == null || candidate.capacity() < best.capacity())) {
                best = candidate;
                index = i;
            }
        }
        if (best == null) {
            // Never smaller than minimum; e.g. size 10 with minimum 64 gives capacity 64.
            best = new Buffer(Math.max(size, minimum));
        } else {
            free.remove(index);
        }
        used.add(best);
        return best.prepare(size);
    }

    private static final class Buffer extends DensityBuffer {
        Buffer(int capacity) {
            super(capacity);
        }

        Buffer prepare(int length) {
            this.size = length;
            fill(0.0f);
            return this;
        }
    }
}
