// Stand-in for Minecraft's BlockQuadOutput: where tessellated blocks go. It keeps each block it receives (cell
// position, state, model, seed); no quads are built.
package net.minecraft.client.renderer.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BlockQuadOutput {
    private final List<Block> blocks = new ArrayList<>();

    public List<Block> blocks() {
        return blocks;
    }

    public record Block(float x, float y, float z, BlockPos pos, BlockState state, BlockStateModel model, long seed) {
    }
}
