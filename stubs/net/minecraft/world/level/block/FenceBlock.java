// Stand-in for Minecraft's FenceBlock: the block type of a fence.
package net.minecraft.world.level.block;

import net.minecraft.tags.TagKey;
import net.minecraft.world.phys.shapes.VoxelShape;

public class FenceBlock extends Block {
    @SafeVarargs
    public FenceBlock(VoxelShape shape, VoxelShape collision, TagKey<Block>... tags) {
        super(shape, collision, RenderShape.MODEL, false, tags);
    }
}
