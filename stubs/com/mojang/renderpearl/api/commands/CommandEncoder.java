// Stand-in for renderpearl's CommandEncoder: buffer writes go straight into the in-memory buffer; texture
// writes are checked and counted (textures keep no texels).
package com.mojang.renderpearl.api.commands;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.textures.GpuTexture;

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

    public void writeToTexture(GpuTexture dst, NativeImage src) {
        if (src.getWidth() != dst.getWidth(0) || src.getHeight() != dst.getHeight(0)) {
            throw new IllegalArgumentException(src.getWidth() + "x" + src.getHeight() + " image into texture " + dst.label);
        }
        bytesWritten += 4L * src.getWidth() * src.getHeight();
    }
}
