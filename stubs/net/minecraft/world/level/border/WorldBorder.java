// Stand-in for Minecraft's WorldBorder: the world border (passed through only).
package net.minecraft.world.level.border;

public class WorldBorder {}
