// Stand-in for Minecraft's BlockTags: block tag keys.
package net.minecraft.tags;

import net.minecraft.world.level.block.Block;

/**
 * Block tag keys named by a location string only, without the registry key that Minecraft's TagKey
 * also carries.
 */
public final class BlockTags {
    public static final TagKey<Block> LEAVES = new TagKey<>("minecraft:leaves");
    public static final TagKey<Block> FLOWERS = new TagKey<>("minecraft:flowers");
    public static final TagKey<Block> CROPS = new TagKey<>("minecraft:crops");
    public static final TagKey<Block> SAPLINGS = new TagKey<>("minecraft:saplings");
    public static final TagKey<Block> DIRT = new TagKey<>("minecraft:dirt");
    public static final TagKey<Block> CANNOT_SUPPORT_SNOW_LAYER = new TagKey<>("minecraft:cannot_support_snow_layer");
    public static final TagKey<Block> SUPPORT_OVERRIDE_SNOW_LAYER = new TagKey<>("minecraft:support_override_snow_layer");
    public static final TagKey<Block> ICE = new TagKey<>("minecraft:ice");
    public static final TagKey<Block> LOGS = new TagKey<>("minecraft:logs");
    public static final TagKey<Block> PLANKS = new TagKey<>("minecraft:planks");
    public static final TagKey<Block> SNOW = new TagKey<>("minecraft:snow");
    public static final TagKey<Block> SAND = new TagKey<>("minecraft:sand");
    public static final TagKey<Block> TERRACOTTA = new TagKey<>("minecraft:terracotta");
    public static final TagKey<Block> BASE_STONE_NETHER = new TagKey<>("minecraft:base_stone_nether");
    public static final TagKey<Block> NYLIUM = new TagKey<>("minecraft:nylium");
    public static final TagKey<Block> BASE_STONE_OVERWORLD = new TagKey<>("minecraft:base_stone_overworld");
    public static final TagKey<Block> MINEABLE_WITH_PICKAXE = new TagKey<>("minecraft:mineable/pickaxe");

    private BlockTags() {}
}
