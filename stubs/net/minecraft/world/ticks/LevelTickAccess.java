// Stand-in for Minecraft's LevelTickAccess: scheduled ticks of a level (passed through only).
package net.minecraft.world.ticks;

public interface LevelTickAccess<T> {}
