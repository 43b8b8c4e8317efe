// Stand-in for Minecraft's ModelBlockRenderer: hands each block model it is asked to draw to the output.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class ModelBlockRenderer {
    public void tesselateBlock(BlockQuadOutput output, float x, float y, float z, BlockAndTintGetter level,
            BlockPos pos, BlockState state, BlockStateModel model, long seed) {
        output.blocks().add(new BlockQuadOutput.Block(x, y, z, pos, state, model, seed));
    }
}
