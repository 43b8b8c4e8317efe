// Stand-in for Minecraft's LevelLightEngine: the light of a level (EMPTY: none tracked).
package net.minecraft.world.level.lighting;

public class LevelLightEngine {
    public static final LevelLightEngine EMPTY = new LevelLightEngine();
}
