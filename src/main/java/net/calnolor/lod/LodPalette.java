package net.calnolor.lod;

/**
 * Bit math for paletted containers. These helpers only keep the math readable and
 * unit-testable.
 */
public final class LodPalette {

    public static final int SECTION_BLOCKS = 4096;
    public static final int SECTION_BIOMES = 64;
    public static final int HEIGHTMAP_ENTRIES = 16 * 16;

    private LodPalette() {
    }

    /** Bits needed for {@code value} distinct entries; 0 for a single entry. */
    public static int ceilLog2(int value) {
        // Subtracting 1 keeps exact powers of two from rounding up. For example, 16 gives 4 and 17
        // gives 5.
        return value <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(value - 1);
    }

    /** Block-state palette width: 0 (single-valued), else ceilLog2 clamped to >= 4. */
    public static int blockStateBits(int paletteSize) {
        // For example, a palette of 5 gets 4 bits from the floor, and a palette of 300 gets 9.
        return paletteSize <= 1 ? 0 : Math.max(4, ceilLog2(paletteSize));
    }

    /** Biome palette width: 0 (single-valued), else plain ceilLog2, no floor. */
    public static int biomeBits(int paletteSize) {
        return paletteSize <= 1 ? 0 : ceilLog2(paletteSize);
    }

    /** Heightmap palette width: ceilLog2 over world height + 1. */
    public static int heightmapBits(int worldHeight) {
        // Heights 0..worldHeight inclusive give worldHeight + 1 values. For example, 384 needs
        // ceilLog2(385) = 9.
        return ceilLog2(worldHeight + 1);
    }

    /** Longs needed for {@code entries} values of {@code bits} each, no value spanning two longs. */
    public static int expectedLongs(int entries, int bits) {
        // Leftover high bits of each long stay unused. For example, 5 bits fit 12 per long, so
        // 4096 entries need 342 longs. bits must be at least 1.
        int perLong = 64 / bits;
        return (entries + perLong - 1) / perLong;
    }

    /** Decodes one value: value = (long >>> bitShift) &amp; valueMask, bitShift = (i % perLong) * bits. */
    public static int get(long[] data, int bits, int index) {
        int perLong = 64 / bits;
        long word = data[index / perLong];
        int shift = (index % perLong) * bits;
        // For example, with 5 bits, index 13 reads word 1 at shift 5.
        return (int) ((word >>> shift) & ((1L << bits) - 1L));
    }

    /** The paletted-container nibble rule: low nibble at even indices, high at odd. */
    public static int nibble(byte[] data, int index) {
        // For example, index 5 reads byte 2 shifted by 4, which is its high nibble.
        return (data[index >> 1] >> ((index & 1) << 2)) & 0xF;
    }

    /** Block index order, y outermost: (y &amp; 15) &lt;&lt; 8 | (z &amp; 15) &lt;&lt; 4 | (x &amp; 15). */
    public static int blockIndex(int x, int y, int z) {
        // For example, x=1, y=2, z=3 gives 512 + 48 + 1 = 561.
        return (y & 15) << 8 | (z & 15) << 4 | x & 15;
    }

    /** Biome index order: (qy &amp; 3) &lt;&lt; 4 | (qz &amp; 3) &lt;&lt; 2 | (qx &amp; 3). */
    public static int biomeIndex(int qx, int qy, int qz) {
        return (qy & 3) << 4 | (qz & 3) << 2 | qx & 3;
    }

    /** Heightmap index order: (x &amp; 15) + (z &amp; 15) * 16. */
    public static int heightmapIndex(int x, int z) {
        return (x & 15) + (z & 15) * 16;
    }
}
