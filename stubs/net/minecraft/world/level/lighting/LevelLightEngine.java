// Stand-in for Minecraft's LevelLightEngine: the light engine; EMPTY computes no light.
package net.minecraft.world.level.lighting;

public class LevelLightEngine {
    public static final LevelLightEngine EMPTY = new LevelLightEngine();
}
