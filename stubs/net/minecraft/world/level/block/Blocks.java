// Stand-in for Minecraft's Blocks: the block types the code names.
package net.minecraft.world.level.block;

import net.minecraft.world.phys.shapes.VoxelShape;

public final class Blocks {
    private static final VoxelShape FULL = new VoxelShape(0, 0, 0, 1, 1, 1);

    public static final Block AIR = new Block(VoxelShape.EMPTY, VoxelShape.EMPTY, RenderShape.INVISIBLE, false);
    public static final Block POWDER_SNOW = new Block(FULL, VoxelShape.EMPTY, RenderShape.MODEL, false);

    private Blocks() {}
}
