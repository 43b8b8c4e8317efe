/*
 * Encodes a vertical column run as one long and decodes it again, with the static accessors
 * reading single fields back and withTop/withBottom replacing one y field while keeping the rest.
 */
package net.calnolor.farlands.lod;

/**
 * A vertical run packed into one long:
 *   bits  0..11  top y               (offset +2048)
 *   bits 12..23  bottom y            (offset +2048)
 *   bits 24..43  block-state id      (20 bits)
 *   bits 44..55  biome id            (12 bits)
 *   bits 56..59  sky light
 *   bits 60..63  block light
 */
public final class Span {
    public static final int Y_OFFSET = 2048;
    /**
     * Twelve bits after the offset cover exactly -2048..2047, and clampY forces y values outside
     * that range to the nearest end, so 3000 is stored and read back as 2047.
     */
    public static final int MIN_Y = -Y_OFFSET, MAX_Y = 2047;

    private Span() {}

    public static long pack(int surface, int waterBottom, int state, int biome, int sky, int block) {
        // The other fields are masked to their widths, so a state id above 0xFFFFF or a light
        // value above 15 loses its upper bits rather than spilling into the next field.
        return (long) (clampY(surface) + Y_OFFSET)
                | ((long) (clampY(waterBottom) + Y_OFFSET)) << 12
                | ((long) (state & 0xFFFFF)) << 24
                | ((long) (biome & 0xFFF)) << 44
                | ((long) (sky & 0xF)) << 56
                | ((long) (block & 0xF)) << 60;
    }

    public static int top(long span) { return (int) (span & 0xFFF) - Y_OFFSET; }
    public static int bottom(long span) { return (int) ((span >>> 12) & 0xFFF) - Y_OFFSET; }
    public static int state(long span) { return (int) ((span >>> 24) & 0xFFFFF); }
    public static int biome(long span) { return (int) ((span >>> 44) & 0xFFF); }
    public static int sky(long span) { return (int) ((span >>> 56) & 0xF); }
    public static int block(long span) { return (int) ((span >>> 60) & 0xF); }

    public static long withTop(long span, int surface) {
        return (span & ~0xFFFL) | (clampY(surface) + Y_OFFSET);
    }

    public static long withBottom(long span, int bottomY) {
        return (span & ~(0xFFFL << 12)) | ((long) (clampY(bottomY) + Y_OFFSET) << 12);
    }

    private static int clampY(int y) {
        return Math.max(MIN_Y, Math.min(MAX_Y, y));
    }
}
