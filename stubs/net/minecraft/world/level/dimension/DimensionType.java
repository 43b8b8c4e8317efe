// Stand-in for Minecraft's DimensionType: the build range and shape of a dimension.
package net.minecraft.world.level.dimension;

public record DimensionType(int minY, int height, boolean hasCeiling) {
    public static final DimensionType OVERWORLD = new DimensionType(-64, 384, false);

    /** Sky light reaches dimensions without a ceiling. */
    public boolean hasSkyLight() { return !hasCeiling; }
}
