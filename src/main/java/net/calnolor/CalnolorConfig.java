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

    /** Shared chunk-update level, 1 to 5. */
    public static volatile int prChunkUpdates = 3;
    /** Farlands thread budget: 0 is "Sync" (follows prChunkUpdates), 1 is "Manual" (generationThreads). */
    public static volatile int prFarlandsThreads = 0;
    /** Farlands fog: 1 starts near the LOD edge, 2 starts at the vanilla reach, 3 is no fog. */
    public static volatile int prFarlandsFog = 2;
    public static volatile boolean prFog = true;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        CHUNK_UPDATES = builder.defineInRange("chunkUpdates", 3, 1, 5);
        FARLANDS_THREADS = builder.defineInRange("farlandsThreads", 0, 0, 1);
        FARLANDS_FOG = builder.defineInRange("farlandsFog", 2, 1, 3);
        FOG = builder.define("fog", true);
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
    }
}
