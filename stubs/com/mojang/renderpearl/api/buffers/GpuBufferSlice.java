// Stand-in for renderpearl's GpuBufferSlice: a byte range of a GpuBuffer.
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {

    public MappedView map(boolean read, boolean write) {
        if (buffer.isClosed()) throw new IllegalStateException("mapping closed buffer " + buffer.label);
        ByteBuffer view = buffer.data.slice((int) offset, (int) length).order(ByteOrder.nativeOrder());
        return new MappedView(view);
    }

    public static final class MappedView implements AutoCloseable {
        private final ByteBuffer data;

        MappedView(ByteBuffer data) {
            this.data = data;
        }

        public ByteBuffer data() {
            return data;
        }

        @Override
        public void close() {
        }
    }
}
