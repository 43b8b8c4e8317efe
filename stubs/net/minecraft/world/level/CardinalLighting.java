// Stand-in for Minecraft's CardinalLighting: the shade of each face direction.
package net.minecraft.world.level;

public record CardinalLighting(float down, float up, float northSouth, float westEast) {
    public static final CardinalLighting DEFAULT = new CardinalLighting(0.5f, 1.0f, 0.8f, 0.6f);
}
