// Stand-in for Minecraft's VerticalAnchor: a y, kept within the generation range when resolved.
package net.minecraft.world.level.levelgen;

public record VerticalAnchor(int y) {
    public static VerticalAnchor absolute(int y) { return new VerticalAnchor(y); }

    public int resolveY(WorldGenerationContext context) {
        return Math.clamp(y, context.getMinGenY(), context.getMinGenY() + context.getGenDepth() - 1);
    }
}
