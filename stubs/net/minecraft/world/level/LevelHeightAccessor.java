// Stand-in for Minecraft's LevelHeightAccessor: the vertical build range; getMaxY() is the highest valid y.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int getMinY();

    int getHeight();

    default int getMaxY() { return getMinY() + getHeight() - 1; }

    default boolean isOutsideBuildHeight(int y) { return y < getMinY() || y > getMaxY(); }

    default int getMinSectionY() { return getMinY() >> 4; }
}
