// Stand-in for Minecraft's Blocks: the block types the code names and the stand-in world generates.
package net.minecraft.world.level.block;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class Blocks {
    private static final VoxelShape FULL = new VoxelShape(0, 0, 0, 1, 1, 1);
    private static final VoxelShape NONE = VoxelShape.EMPTY;

    public static final Block AIR = new Block(NONE, NONE, RenderShape.INVISIBLE, false);
    public static final Block POWDER_SNOW = new Block(FULL, NONE, RenderShape.MODEL, false);
    public static final Block VOID_AIR = new Block(NONE, NONE, RenderShape.INVISIBLE, false);
    /**
     * Tags are fixed in code per block here, unlike Minecraft, where block tags come from data
     * pack files.
     */
    public static final Block STONE = solid(BlockTags.BASE_STONE_OVERWORLD, BlockTags.MINEABLE_WITH_PICKAXE);
    public static final Block DIRT = solid(BlockTags.DIRT);
    public static final Block GRASS_BLOCK = solid(BlockTags.DIRT);
    public static final Block SAND = solid(BlockTags.SAND);
    public static final Block SNOW_BLOCK = solid();
    public static final Block SNOW = new SnowLayerBlock(new VoxelShape(0, 0, 0, 1, 0.125, 1), NONE);
    public static final Block ICE = solid(BlockTags.CANNOT_SUPPORT_SNOW_LAYER, BlockTags.ICE);
    public static final Block PACKED_ICE = solid(BlockTags.ICE);
    public static final Block TERRACOTTA = solid(BlockTags.TERRACOTTA);
    public static final Block WATER = new LiquidBlock();
    public static final Block LAVA = new LiquidBlock().lightLevel(15);
    public static final Block OAK_LOG = solid(BlockTags.LOGS);
    public static final Block OAK_LEAVES = new Block(FULL, FULL, RenderShape.MODEL, false, BlockTags.LEAVES,
            BlockTags.SUPPORT_OVERRIDE_SNOW_LAYER);
    public static final Block SHORT_GRASS = new Block(new VoxelShape(0.125, 0, 0.125, 0.875, 0.8125, 0.875), NONE,
            RenderShape.MODEL, false);
    public static final Block DEEPSLATE = solid(BlockTags.BASE_STONE_OVERWORLD, BlockTags.MINEABLE_WITH_PICKAXE);
    public static final Block COBBLED_DEEPSLATE = solid(BlockTags.MINEABLE_WITH_PICKAXE);

    private Blocks() {}

    static void bootstrap() {}

    @SafeVarargs
    private static Block solid(net.minecraft.tags.TagKey<Block>... tags) {
        return new Block(FULL, FULL, RenderShape.MODEL, false, tags);
    }
}
