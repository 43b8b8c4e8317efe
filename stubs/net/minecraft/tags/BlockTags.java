// Stand-in for Minecraft's BlockTags: block tag keys.
package net.minecraft.tags;

import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> LEAVES = new TagKey<>("minecraft:leaves");
    public static final TagKey<Block> FLOWERS = new TagKey<>("minecraft:flowers");
    public static final TagKey<Block> CROPS = new TagKey<>("minecraft:crops");
    public static final TagKey<Block> SAPLINGS = new TagKey<>("minecraft:saplings");

    private BlockTags() {}
}
