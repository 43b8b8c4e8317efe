// Stand-in for renderpearl's CommandEncoder: writes go straight into the in-memory buffer.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import java.nio.ByteBuffer;

public class CommandEncoder {
    public long bytesWritten;

    public void writeToBuffer(GpuBufferSlice dst, ByteBuffer src) {
        int n = src.remaining();
        if (dst.buffer().isClosed()) throw new IllegalStateException("write to closed buffer " + dst.buffer().label);
        if (n > dst.length()) throw new IllegalArgumentException(n + " bytes into a slice of " + dst.length());
        dst.buffer().data.put((int) dst.offset(), src, src.position(), n);
        bytesWritten += n;
    }
}
