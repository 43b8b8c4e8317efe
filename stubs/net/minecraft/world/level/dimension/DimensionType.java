// Stand-in for Minecraft's DimensionType: the build range, shape and ambient light of a dimension.
package net.minecraft.world.level.dimension;

public record DimensionType(int minY, int height, boolean hasCeiling, float ambientLight) {
    public static final DimensionType OVERWORLD = new DimensionType(-64, 384, false, 0.0f);

    /** Sky light reaches dimensions without a ceiling. */
    public boolean hasSkyLight() { return !hasCeiling; }
}
