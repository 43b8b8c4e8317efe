// Stand-in for renderpearl's GpuBuffer: the buffer's bytes live in memory; nothing is sent to a GPU.
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.Supplier;

public class GpuBuffer {
    public final String label;
    public final int usage;
    public final ByteBuffer data;
    private boolean closed;

    public GpuBuffer(Supplier<String> label, int usage, long size) {
        this.label = label.get();
        this.usage = usage;
        this.data = ByteBuffer.allocateDirect(Math.toIntExact(size)).order(ByteOrder.nativeOrder());
    }

    public long size() {
        return data.capacity();
    }

    public boolean isClosed() {
        return closed;
    }

    public GpuBufferSlice slice() {
        return slice(0, size());
    }

    public GpuBufferSlice slice(long offset, long length) {
        if (offset < 0 || length < 0 || offset + length > size())
            throw new IllegalArgumentException("slice " + offset + "+" + length + " outside " + label + " (" + size() + ")");
        return new GpuBufferSlice(this, offset, length);
    }

    public GpuBufferSlice.MappedView map(boolean read, boolean write) {
        return slice().map(read, write);
    }

    public void close() {
        closed = true;
    }
}
