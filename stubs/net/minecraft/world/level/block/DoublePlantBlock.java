// Stand-in for Minecraft's DoublePlantBlock: the block type of a two-block-tall plant.
package net.minecraft.world.level.block;

import net.minecraft.tags.TagKey;
import net.minecraft.world.phys.shapes.VoxelShape;

public class DoublePlantBlock extends BushBlock {
    @SafeVarargs
    public DoublePlantBlock(VoxelShape shape, VoxelShape collision, TagKey<Block>... tags) {
        super(shape, collision, tags);
    }
}
