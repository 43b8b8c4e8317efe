// Stand-in for Minecraft's ButtonBlock: the block type of a button.
package net.minecraft.world.level.block;

import net.minecraft.tags.TagKey;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ButtonBlock extends Block {
    @SafeVarargs
    public ButtonBlock(VoxelShape shape, VoxelShape collision, TagKey<Block>... tags) {
        super(shape, collision, RenderShape.MODEL, false, tags);
    }
}
