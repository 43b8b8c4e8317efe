// Stand-in for Minecraft's LevelData: a level's saved data (passed through only).
package net.minecraft.world.level.storage;

public interface LevelData {}
