/*
 * Defines the client Farlands config spec and copies its values into the static FarlandsSettings
 * fields. The static block builds every value and SPEC once. apply() then reads them, caps the LOD
 * distance by the server limit, applies two CalnolorConfig overrides, and bumps the settings
 * version so readers notice the change.
 */
package net.calnolor.farlands;

import net.calnolor.CalnolorConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class FarlandsConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue ENABLED;
    public static final ModConfigSpec.IntValue LOD_DISTANCE;
    public static final ModConfigSpec.EnumValue<FarlandsSettings.Quality> QUALITY;
    public static final ModConfigSpec.IntValue THREADS;
    public static final ModConfigSpec.BooleanValue GENERATE;
    public static final ModConfigSpec.BooleanValue VEGETATION;
    public static final ModConfigSpec.BooleanValue TEXTURES;
    public static final ModConfigSpec.BooleanValue FOG;
    public static final ModConfigSpec.BooleanValue SCALE_MOD_FOG;
    public static final ModConfigSpec.ConfigValue<String> SERVER_SEED;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        ENABLED = builder.define("enabled", true);
        LOD_DISTANCE = builder.defineInRange("lodDistance", 128, 16, 512);
        QUALITY = builder.defineEnum("quality", FarlandsSettings.Quality.HIGH);
        // The default and upper bound come from the processor count at class load, e.g. on 8 cores
        // the allowed range is 1 to 7.
        THREADS = builder.defineInRange("generationThreads", FarlandsSettings.defaultThreads(), 1, FarlandsSettings.maxThreads());
        GENERATE = builder.define("generateTerrain", true);
        VEGETATION = builder.define("vegetation", true);
        TEXTURES = builder.define("textures", true);
        FOG = builder.define("distantFog", true);
        SCALE_MOD_FOG = builder.define("scaleModFog", false);
        SERVER_SEED = builder.define("serverSeed", "");
        SPEC = builder.build();
    }

    private FarlandsConfig() {
    }

    public static void apply() {
        FarlandsSettings.enabled = ENABLED.get();
        FarlandsSettings.requestedLodChunks = LOD_DISTANCE.get();
        // Takes the smaller of the request and the server limit, e.g. a request of 256 with a
        // limit of 128 gives 128. The limit starts at Integer.MAX_VALUE, so the request stands
        // until a server limit is set.
        FarlandsSettings.lodChunks = Math.min(FarlandsSettings.requestedLodChunks, FarlandsSettings.serverLodLimit);
        FarlandsSettings.quality = QUALITY.get();
        // When prFarlandsThreads is 0, the stored generationThreads value is ignored and the
        // budget follows the shared chunk-update level.
        FarlandsSettings.threads = CalnolorConfig.prFarlandsThreads == 0 ? FarlandsSettings.defaultThreads() : THREADS.get();
        FarlandsSettings.generate = GENERATE.get();
        FarlandsSettings.vegetation = VEGETATION.get();
        FarlandsSettings.textures = TEXTURES.get();
        FarlandsSettings.fog = FOG.get();
        // With fog off, fogMode is forced to 3 whatever prFarlandsFog holds.
        FarlandsSettings.fogMode = FarlandsSettings.fog ? CalnolorConfig.prFarlandsFog : 3;
        FarlandsSettings.scaleModFog = SCALE_MOD_FOG.get();
        FarlandsSettings.serverSeed = SERVER_SEED.get();
        // The version is bumped last, so a reader that sees the new version also sees every field
        // written above.
        FarlandsSettings.changed();
    }
}
