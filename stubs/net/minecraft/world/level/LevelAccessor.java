// Stand-in for Minecraft's LevelAccessor: a level as structure and feature code sees it (its height range).
package net.minecraft.world.level;

public interface LevelAccessor extends LevelHeightAccessor {}
