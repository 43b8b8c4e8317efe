// Stand-in for renderpearl's GpuFormat: texel and vertex attribute formats, with their byte size.
package com.mojang.renderpearl.api;

public enum GpuFormat {
    RGBA32_FLOAT(16), RGBA32_UINT(16), RG32_UINT(8), R32_UINT(4);

    public final int bytes;

    GpuFormat(int bytes) {
        this.bytes = bytes;
    }
}
