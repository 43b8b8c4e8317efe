// Stand-in for Minecraft's LeverBlock: the block type of a lever.
package net.minecraft.world.level.block;

import net.minecraft.tags.TagKey;
import net.minecraft.world.phys.shapes.VoxelShape;

public class LeverBlock extends Block {
    @SafeVarargs
    public LeverBlock(VoxelShape shape, VoxelShape collision, TagKey<Block>... tags) {
        super(shape, collision, RenderShape.MODEL, false, tags);
    }
}
