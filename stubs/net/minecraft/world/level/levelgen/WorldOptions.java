// Stand-in for Minecraft's WorldOptions: seed and structure flags of a world.
package net.minecraft.world.level.levelgen;

import java.util.OptionalLong;
public record WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
    /** A number is the seed itself; other text seeds by its hash; blank text gives no seed. */
    public static OptionalLong parseSeed(String text) {
        String trimmed = text.trim();
        if (trimmed.isEmpty()) return OptionalLong.empty();
        try {
            return OptionalLong.of(Long.parseLong(trimmed));
        } catch (NumberFormatException e) {
            return OptionalLong.of(trimmed.hashCode());
        }
    }
}
