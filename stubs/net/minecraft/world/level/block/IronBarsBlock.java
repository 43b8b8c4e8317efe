// Stand-in for Minecraft's IronBarsBlock: the block type of iron bars.
package net.minecraft.world.level.block;

import net.minecraft.tags.TagKey;
import net.minecraft.world.phys.shapes.VoxelShape;

public class IronBarsBlock extends Block {
    @SafeVarargs
    public IronBarsBlock(VoxelShape shape, VoxelShape collision, TagKey<Block>... tags) {
        super(shape, collision, RenderShape.MODEL, false, tags);
    }
}
