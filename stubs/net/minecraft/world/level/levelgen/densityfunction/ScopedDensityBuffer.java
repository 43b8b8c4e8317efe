// Stand-in for Minecraft's scoped density buffer: a buffer that goes back to its pool when closed.
package net.minecraft.world.level.levelgen.densityfunction;

import org.jspecify.annotations.Nullable;

public class ScopedDensityBuffer extends DensityBuffer implements AutoCloseable {
    private final @Nullable DensityBufferPool pool;

    ScopedDensityBuffer(int capacity, @Nullable DensityBufferPool pool) {
        super(capacity);
        this.pool = pool;
    }

    void resize(int size) { this.size = size; }

    @Override
    public void close() {
        if (pool != null) pool.release(this);
    }
}
