// Stand-in for Minecraft's SlabBlock: the block type of a slab.
package net.minecraft.world.level.block;

import net.minecraft.tags.TagKey;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SlabBlock extends Block {
    @SafeVarargs
    public SlabBlock(VoxelShape shape, VoxelShape collision, TagKey<Block>... tags) {
        super(shape, collision, RenderShape.MODEL, false, tags);
    }
}
