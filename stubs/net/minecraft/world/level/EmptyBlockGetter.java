// Stand-in for Minecraft's EmptyBlockGetter: a world of air.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Every position reads as air, in a range of zero height.
 */
public enum EmptyBlockGetter implements BlockGetter {
    INSTANCE;

    @Override public BlockState getBlockState(BlockPos pos) { return Blocks.AIR.defaultBlockState(); }
    @Override public int getMinY() { return 0; }
    @Override public int getHeight() { return 0; }
}
