// Stand-in for Minecraft's DimensionType: the lighting facts of a dimension.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasCeiling, float ambientLight) {
}
