// Stand-in for Minecraft's BlendingData: blending data of an old chunk (none here).
package net.minecraft.world.level.levelgen.blending;

public class BlendingData {}
