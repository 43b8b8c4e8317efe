// Stand-in for Minecraft's Blocks: the blocks the stand-in world generates and the code names.
package net.minecraft.world.level.block;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class Blocks {
    public static final Block AIR = new Block("air", new Block.Properties().air());
    public static final Block VOID_AIR = new Block("void_air", new Block.Properties().air());
    public static final Block STONE = new Block("stone", new Block.Properties());
    public static final Block DIRT = new Block("dirt", new Block.Properties().tags(BlockTags.DIRT));
    public static final Block GRASS_BLOCK = new Block("grass_block", new Block.Properties().tags(BlockTags.DIRT));
    public static final Block SAND = new Block("sand", new Block.Properties());
    public static final Block GRAVEL = new Block("gravel", new Block.Properties());
    public static final Block SNOW_BLOCK = new Block("snow_block", new Block.Properties());
    public static final Block SNOW = new SnowLayerBlock("snow");
    public static final Block POWDER_SNOW = new Block("powder_snow", new Block.Properties().noCollision());
    public static final Block ICE = new Block("ice", new Block.Properties().tags(BlockTags.CANNOT_SUPPORT_SNOW_LAYER));
    public static final Block PACKED_ICE = new Block("packed_ice", new Block.Properties());
    public static final Block TERRACOTTA = new Block("terracotta", new Block.Properties());
    public static final Block WATER = new Block("water", new Block.Properties().fluid(Fluids.WATER));
    public static final Block LAVA = new Block("lava", new Block.Properties().fluid(Fluids.LAVA).light(15));
    public static final Block OAK_LOG = new Block("oak_log", new Block.Properties());
    public static final Block OAK_LEAVES = new Block("oak_leaves",
            new Block.Properties().tags(BlockTags.LEAVES, BlockTags.SUPPORT_OVERRIDE_SNOW_LAYER));
    public static final Block SHORT_GRASS = new Block("short_grass",
            new Block.Properties().shape(new VoxelShape(0.125, 0, 0.125, 0.875, 0.8125, 0.875)).noCollision());

    private Blocks() {}

    static void bootstrap() {}
}
