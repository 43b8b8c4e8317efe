package net.calnolor.render;

import com.mojang.blaze3d.platform.NativeImage;

/**
 * Mipmaps without dark fringes.
 * <p>
 * Colours are packed with alpha in the top byte; the other three channels are treated alike, so
 * the channel order of the image does not matter.
 */
public final class PrMipmaps {

    private PrMipmaps() {}

    /**
     * One texel of the next mip level from four: each colour channel is weighted by its texel's
     * alpha, so fully transparent texels add nothing to the colour; alpha is the plain average.
     */
    public static int alphaBlend(int c1, int c2, int c3, int c4) {
        int a1 = c1 >>> 24, a2 = c2 >>> 24, a3 = c3 >>> 24, a4 = c4 >>> 24;
        int alphaSum = a1 + a2 + a3 + a4;
        int result = ((alphaSum + 2) >> 2) << 24;
        for (int shift = 0; shift < 24; shift += 8) {
            int v1 = (c1 >> shift) & 0xFF, v2 = (c2 >> shift) & 0xFF, v3 = (c3 >> shift) & 0xFF, v4 = (c4 >> shift) & 0xFF;
            // All four transparent: no weights, so the colours are averaged plainly.
            int channel = alphaSum == 0
                    ? (v1 + v2 + v3 + v4 + 2) >> 2
                    : (v1 * a1 + v2 * a2 + v3 * a3 + v4 * a4 + alphaSum / 2) / alphaSum;
            result |= channel << shift;
        }
        return result;
    }

    /**
     * Gives every fully transparent texel the average colour of its visible neighbours (the eight
     * around it), keeping its alpha at zero. Texels with no visible neighbour stay as they are.
     * Only the original texels are read, so filled texels do not spread further.
     */
    public static void fixTransparentColor(NativeImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] src = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                src[y * w + x] = image.getPixel(x, y);
            }
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if ((src[y * w + x] >>> 24) != 0) {
                    continue;
                }
                int n = 0, c0 = 0, c1 = 0, c2 = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = x + dx, ny = y + dy;
                        if (nx < 0 || ny < 0 || nx >= w || ny >= h) {
                            continue;
                        }
                        int c = src[ny * w + nx];
                        if ((c >>> 24) == 0) {
                            continue;
                        }
                        n++;
                        c0 += c & 0xFF;
                        c1 += (c >> 8) & 0xFF;
                        c2 += (c >> 16) & 0xFF;
                    }
                }
                if (n > 0) {
                    image.setPixel(x, y, (c0 / n) | (c1 / n) << 8 | (c2 / n) << 16);
                }
            }
        }
    }
}
