// Stand-in for Minecraft's StructureCheck: the structure presence cache (passed through only).
package net.minecraft.world.level.levelgen.structure;

public class StructureCheck {}
