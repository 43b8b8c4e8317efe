package net.calnolor.render;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.calnolor.CalnolorConfig;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Kinds of animated block textures the player can freeze.
 */
public final class PrAnimations {

    /** A kind of animated sprite, found by the start of the sprite's path. */
    public enum Kind {
        WATER(() -> CalnolorConfig.prAnimWater, "block/water_"),
        LAVA(() -> CalnolorConfig.prAnimLava, "block/lava_"),
        FIRE(() -> CalnolorConfig.prAnimFire, "block/fire_", "block/soul_fire_", "block/campfire_fire", "block/soul_campfire_fire"),
        PORTAL(() -> CalnolorConfig.prAnimPortal, "block/nether_portal");

        private final BooleanSupplier setting;
        private final List<String> prefixes;

        Kind(BooleanSupplier setting, String... prefixes) {
            this.setting = setting;
            this.prefixes = List.of(prefixes);
        }

        /** False when the player switched this kind off: its sprites stop ticking. */
        public boolean enabled() {
            return setting.getAsBoolean();
        }
    }

    private PrAnimations() {}

    /** The kind of a sprite, or null when it is of no kind (it always ticks). */
    public static @Nullable Kind kindOf(Identifier spriteName) {
        String path = spriteName.getPath();
        for (Kind kind : Kind.values()) {
            for (String prefix : kind.prefixes) {
                if (path.startsWith(prefix)) {
                    return kind;
                }
            }
        }
        return null;
    }
}
