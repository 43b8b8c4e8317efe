// Stand-in for Minecraft's BlockEntity: extra data of a block (none in the stand-in world).
package net.minecraft.world.level.block.entity;

public class BlockEntity {}
