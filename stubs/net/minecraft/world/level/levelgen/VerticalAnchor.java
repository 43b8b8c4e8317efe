// Stand-in for Minecraft's VerticalAnchor: a y given absolutely or from the bottom of the generation range.
package net.minecraft.world.level.levelgen;

public record VerticalAnchor(int offset, boolean fromBottom) {
    public static VerticalAnchor absolute(int y) { return new VerticalAnchor(y, false); }

    public static VerticalAnchor aboveBottom(int offset) { return new VerticalAnchor(offset, true); }

    public int resolveY(WorldGenerationContext context) { return fromBottom ? context.getMinGenY() + offset : offset; }
}
