// Stand-in for Minecraft's BushBlock: the block type of a plant that stands on soil.
package net.minecraft.world.level.block;

import net.minecraft.tags.TagKey;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BushBlock extends Block {
    @SafeVarargs
    public BushBlock(VoxelShape shape, VoxelShape collision, TagKey<Block>... tags) {
        super(shape, collision, RenderShape.MODEL, false, tags);
    }
}
