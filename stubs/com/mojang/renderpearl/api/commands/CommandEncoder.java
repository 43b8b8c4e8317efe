// Stand-in for renderpearl's CommandEncoder: checks and counts what is written (texels are not kept).
package com.mojang.renderpearl.api.commands;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.renderpearl.api.textures.GpuTexture;

public class CommandEncoder {
    public long bytesWritten;

    public void writeToTexture(GpuTexture dst, NativeImage src) {
        if (src.getWidth() != dst.getWidth(0) || src.getHeight() != dst.getHeight(0)) {
            throw new IllegalArgumentException(src.getWidth() + "x" + src.getHeight() + " image into texture " + dst.label);
        }
        bytesWritten += 4L * src.getWidth() * src.getHeight();
    }
}
