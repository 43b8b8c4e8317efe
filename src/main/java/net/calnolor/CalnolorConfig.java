package net.calnolor;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Calnolor's client settings, loaded from the client config file. The public fields hold the
 * applied values; they keep their defaults until the file loads, since other classes read them
 * while they initialise.
 */
public final class CalnolorConfig {
    public static final ModConfigSpec SPEC;
    private static final ModConfigSpec.IntValue CHUNK_UPDATES;
    private static final ModConfigSpec.IntValue FARLANDS_THREADS;
    private static final ModConfigSpec.IntValue FARLANDS_FOG;
    private static final ModConfigSpec.BooleanValue FOG;
    private static final ModConfigSpec.BooleanValue RAIN;
    private static final ModConfigSpec.BooleanValue RAIN_SPLASH;
    private static final ModConfigSpec.BooleanValue CUSTOM_LIGHTMAP;
    private static final ModConfigSpec.BooleanValue ANIMATE_WATER;
    private static final ModConfigSpec.BooleanValue ANIMATE_LAVA;
    private static final ModConfigSpec.BooleanValue ANIMATE_FIRE;
    private static final ModConfigSpec.BooleanValue ANIMATE_PORTAL;
    private static final ModConfigSpec.BooleanValue CUSTOM_FONTS;

    /** Shared chunk-update level, 1 to 5. */
    public static volatile int prChunkUpdates = 3;
    /** Farlands thread budget: 0 is "Sync" (follows prChunkUpdates), 1 is "Manual" (generationThreads). */
    public static volatile int prFarlandsThreads = 0;
    /** Farlands fog: 1 starts near the LOD edge, 2 starts at the vanilla reach, 3 is no fog. */
    public static volatile int prFarlandsFog = 2;
    public static volatile boolean prFog = true;
    /** Rain shown; off hides it (no extraction, drawing or weather tick). */
    public static volatile boolean prRain = true;
    /** Rain splashes (the client weather tick); off skips that tick. */
    public static volatile boolean prRainSplash = true;
    /** Calnolor's own lightmap instead of vanilla's. */
    public static volatile boolean prCustomLightmap = false;
    /** Animated sprites of each kind tick; off freezes them. */
    public static volatile boolean prAnimWater = true;
    public static volatile boolean prAnimLava = true;
    public static volatile boolean prAnimFire = true;
    public static volatile boolean prAnimPortal = true;
    /** Font definitions from resource packs load; off keeps only the game's and the mods' own. */
    public static volatile boolean prCustomFonts = true;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        CHUNK_UPDATES = builder.defineInRange("chunkUpdates", 3, 1, 5);
        FARLANDS_THREADS = builder.defineInRange("farlandsThreads", 0, 0, 1);
        FARLANDS_FOG = builder.defineInRange("farlandsFog", 2, 1, 3);
        FOG = builder.define("fog", true);
        RAIN = builder.define("rain", true);
        RAIN_SPLASH = builder.define("rainSplash", true);
        CUSTOM_LIGHTMAP = builder.define("customLightmap", false);
        ANIMATE_WATER = builder.define("animateWater", true);
        ANIMATE_LAVA = builder.define("animateLava", true);
        ANIMATE_FIRE = builder.define("animateFire", true);
        ANIMATE_PORTAL = builder.define("animatePortal", true);
        CUSTOM_FONTS = builder.define("customFonts", true);
        SPEC = builder.build();
    }

    private CalnolorConfig() {
    }

    public static boolean isFogOff() {
        return !prFog;
    }

    public static void apply() {
        prChunkUpdates = CHUNK_UPDATES.get();
        prFarlandsThreads = FARLANDS_THREADS.get();
        prFarlandsFog = FARLANDS_FOG.get();
        prFog = FOG.get();
        prRain = RAIN.get();
        prRainSplash = RAIN_SPLASH.get();
        prCustomLightmap = CUSTOM_LIGHTMAP.get();
        prAnimWater = ANIMATE_WATER.get();
        prAnimLava = ANIMATE_LAVA.get();
        prAnimFire = ANIMATE_FIRE.get();
        prAnimPortal = ANIMATE_PORTAL.get();
        prCustomFonts = CUSTOM_FONTS.get();
    }
}
