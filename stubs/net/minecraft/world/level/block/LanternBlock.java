// Stand-in for Minecraft's LanternBlock: the block type of a lantern.
package net.minecraft.world.level.block;

import net.minecraft.tags.TagKey;
import net.minecraft.world.phys.shapes.VoxelShape;

public class LanternBlock extends Block {
    @SafeVarargs
    public LanternBlock(VoxelShape shape, VoxelShape collision, TagKey<Block>... tags) {
        super(shape, collision, RenderShape.MODEL, false, tags);
    }
}
