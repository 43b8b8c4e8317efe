// Stand-in for Minecraft's block-state model set: the model of each block state that has one.
package net.minecraft.client.resources.model;

import java.util.Map;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public record BlockStateModelSet(Map<BlockState, BlockStateModel> models) {
    public @Nullable BlockStateModel get(BlockState state) {
        return models.get(state);
    }
}
