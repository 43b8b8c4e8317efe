// Stand-in for Minecraft's FenceGateBlock: the block type of a fence gate.
package net.minecraft.world.level.block;

import net.minecraft.tags.TagKey;
import net.minecraft.world.phys.shapes.VoxelShape;

public class FenceGateBlock extends Block {
    @SafeVarargs
    public FenceGateBlock(VoxelShape shape, VoxelShape collision, TagKey<Block>... tags) {
        super(shape, collision, RenderShape.MODEL, false, tags);
    }
}
