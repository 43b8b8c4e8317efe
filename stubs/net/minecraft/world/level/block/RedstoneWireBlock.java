// Stand-in for Minecraft's RedstoneWireBlock: the block type of redstone wire.
package net.minecraft.world.level.block;

import net.minecraft.tags.TagKey;
import net.minecraft.world.phys.shapes.VoxelShape;

public class RedstoneWireBlock extends Block {
    @SafeVarargs
    public RedstoneWireBlock(VoxelShape shape, VoxelShape collision, TagKey<Block>... tags) {
        super(shape, collision, RenderShape.MODEL, false, tags);
    }
}
