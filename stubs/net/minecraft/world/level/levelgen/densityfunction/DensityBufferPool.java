// Stand-in for Minecraft's density buffer pool: reuses buffers; garbageCollect keeps at most the given count.
package net.minecraft.world.level.levelgen.densityfunction;

import java.util.ArrayList;
import java.util.List;

public final class DensityBufferPool {
    private final int keep;
    private final List<ScopedDensityBuffer> free = new ArrayList<>();

    public DensityBufferPool(int keep) { this.keep = keep; }

    ScopedDensityBuffer acquire(int size) {
        for (int i = 0; i < free.size(); i++) {
            ScopedDensityBuffer buffer = free.get(i);
            if (buffer.capacity() >= size) {
                free.remove(i);
                buffer.resize(size);
                return buffer;
            }
        }
        ScopedDensityBuffer buffer = new ScopedDensityBuffer(size, this);
        return buffer;
    }

    void release(ScopedDensityBuffer buffer) { free.add(buffer); }

    public void garbageCollect() {
        while (free.size() > keep) free.removeFirst();
    }
}
