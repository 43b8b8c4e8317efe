// Stand-in for renderpearl's GpuTexture: a texture's size and mip count (no texels are kept).
package com.mojang.renderpearl.api.textures;

public class GpuTexture {
    public final String label;
    private final int width;
    private final int height;
    private final int mipLevels;

    public GpuTexture(String label, int width, int height, int mipLevels) {
        this.label = label;
        this.width = width;
        this.height = height;
        this.mipLevels = mipLevels;
    }

    public int getMipLevels() {
        return mipLevels;
    }

    public int getWidth(int mip) {
        return Math.max(1, width >> mip);
    }

    public int getHeight(int mip) {
        return Math.max(1, height >> mip);
    }
}
