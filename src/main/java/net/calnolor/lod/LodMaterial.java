/*
 * Integer material ids for LOD data, numbered 0 to 15 with no gaps, plus their count and a range
 * check.
 */
package net.calnolor.lod;

/** LOD material ids. */
public final class LodMaterial {

    public static final int UNKNOWN = 0;
    public static final int LEAVES = 1;
    public static final int STONE = 2;
    public static final int WOOD = 3;
    public static final int METAL = 4;
    public static final int DIRT = 5;
    public static final int LAVA = 6;
    public static final int DEEPSLATE = 7;
    public static final int SNOW = 8;
    public static final int SAND = 9;
    public static final int TERRACOTTA = 10;
    public static final int NETHER_STONE = 11;
    public static final int WATER = 12;
    public static final int GRASS = 13;
    public static final int AIR = 14;
    public static final int ILLUMINATED = 15;

    /** Number of material ids: one past ILLUMINATED. */
    public static final int COUNT = ILLUMINATED + 1;

    private LodMaterial() {
    }

    /**
     * Valid ids run from UNKNOWN (0) up to, but not including, COUNT (16), so 15 passes and 16 or
     * -1 fail. The check holds only while the ids stay contiguous and ILLUMINATED remains the
     * highest.
     */
    public static boolean isValid(int material) {
        return material >= UNKNOWN && material < COUNT;
    }
}
