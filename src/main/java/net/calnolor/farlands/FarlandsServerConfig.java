/*
 * Each accessor reads its spec value and, when get() throws IllegalStateException, returns the
 * coded default instead, so callers always get a number within the declared range even before the
 * server config is loaded. The static block builds all four values and SPEC once at class load.
 */
package net.calnolor.farlands;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Server-side Farlands policy: whether world generation is shared, the
 * maximum LOD distance, and the biome-tile and upload rate limits.
 */
public final class FarlandsServerConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue SHARE;
    public static final ModConfigSpec.IntValue MAX_LOD_DISTANCE;
    public static final ModConfigSpec.IntValue TILES_PER_SECOND;
    public static final ModConfigSpec.IntValue KILOBYTES_PER_SECOND;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        SHARE = builder.define("shareWorldGeneration", true);
        MAX_LOD_DISTANCE = builder.defineInRange("maxLodDistance", 128, 16, 512);
        TILES_PER_SECOND = builder.defineInRange("biomeTilesPerSecond", 50, 1, 1_000);
        KILOBYTES_PER_SECOND = builder.defineInRange("uploadKilobytesPerSecond", 512, 16, 65_536);
        SPEC = builder.build();
    }

    private FarlandsServerConfig() {
    }

    /**
     * Repeats the fallback that value() gives the int accessors, because value() only accepts an
     * IntValue; the default here is true.
     */
    public static boolean share() {
        try {
            return SHARE.get();
        } catch (IllegalStateException e) {
            return SHARE.getDefault();
        }
    }

    public static int maxLodDistance() {
        return value(MAX_LOD_DISTANCE);
    }

    public static int tilesPerSecond() {
        return value(TILES_PER_SECOND);
    }

    public static int kilobytesPerSecond() {
        return value(KILOBYTES_PER_SECOND);
    }

    /**
     * Shared by the three int accessors; the default it falls back to is the second argument of
     * defineInRange, e.g. 128 for maxLodDistance.
     */
    private static int value(ModConfigSpec.IntValue value) {
        try {
            return value.get();
        } catch (IllegalStateException e) {
            // Before the config is loaded, fall back to the coded default.
            return value.getDefault();
        }
    }
}
