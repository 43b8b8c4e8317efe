// Stand-in for Minecraft's NoiseSettings: the vertical range a noise generator fills.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.LevelHeightAccessor;

public record NoiseSettings(int minY, int height) {
    /** This range cut to the level's build range. */
    public NoiseSettings clampToHeightAccessor(LevelHeightAccessor level) {
        int min = Math.max(minY, level.getMinY());
        int max = Math.min(minY + height, level.getMinY() + level.getHeight());
        return new NoiseSettings(min, Math.max(0, max - min));
    }
}
