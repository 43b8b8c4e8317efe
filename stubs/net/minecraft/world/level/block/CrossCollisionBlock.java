// Stand-in for Minecraft's CrossCollisionBlock: the block type of a block that connects to its four sides (panes, bars).
package net.minecraft.world.level.block;

import net.minecraft.tags.TagKey;
import net.minecraft.world.phys.shapes.VoxelShape;

public class CrossCollisionBlock extends Block {
    @SafeVarargs
    public CrossCollisionBlock(VoxelShape shape, VoxelShape collision, TagKey<Block>... tags) {
        super(shape, collision, RenderShape.MODEL, false, tags);
    }
}
