// Stand-in for Minecraft's DiodeBlock: the block type of a repeater or comparator.
package net.minecraft.world.level.block;

import net.minecraft.tags.TagKey;
import net.minecraft.world.phys.shapes.VoxelShape;

public class DiodeBlock extends Block {
    @SafeVarargs
    public DiodeBlock(VoxelShape shape, VoxelShape collision, TagKey<Block>... tags) {
        super(shape, collision, RenderShape.MODEL, false, tags);
    }
}
