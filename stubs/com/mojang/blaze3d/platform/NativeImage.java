// Stand-in for blaze3d's NativeImage: a width x height image of packed pixels held in a Java array
// (getPixel/setPixel use ARGB, as the callers read it).
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {
    public enum Format { RGBA }

    private final Format format;
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * useCalloc is ignored here: a Java array always starts zeroed, while blaze3d leaves native
     * pixel memory uninitialised unless useCalloc is true.
     */
    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public NativeImage(int width, int height, boolean useCalloc) {
        this(Format.RGBA, width, height, useCalloc);
    }

    public Format format() {
        return format;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private int at(int x, int y) {
        if (pixels == null) throw new IllegalStateException("image closed");
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("(" + x + "," + y + ") outside " + width + "x" + height);
        return y * width + x;
    }

    public int getPixel(int x, int y) {
        return pixels[at(x, y)];
    }

    public void setPixel(int x, int y, int argb) {
        pixels[at(x, y)] = argb;
    }

    @Override
    public void close() {
        pixels = null;
    }
}
