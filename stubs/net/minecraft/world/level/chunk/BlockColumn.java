// Stand-in for Minecraft's BlockColumn: one column of blocks that surface rules read and write.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.state.BlockState;

public interface BlockColumn {
    BlockState getBlock(int y);

    void setBlock(int y, BlockState state);
}
