// Stand-in for Minecraft's BlockAndTintGetter (client rendering): the world a block is drawn in, read by position.
package net.minecraft.client.renderer.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockAndTintGetter {
    BlockState getBlockState(BlockPos pos);
}
