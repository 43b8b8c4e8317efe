// Stand-in for Minecraft's block-state model set: the model of each block state that has one; a set made by
// the ModelManager derives the models of states it was not given.
package net.minecraft.client.resources.model;

import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public record BlockStateModelSet(Map<BlockState, BlockStateModel> models, @Nullable Function<BlockState, BlockStateModel> derive) {
    public BlockStateModelSet(Map<BlockState, BlockStateModel> models) {
        this(models, null);
    }

    public @Nullable BlockStateModel get(BlockState state) {
        BlockStateModel model = models.get(state);
        return model != null || derive == null ? model : derive.apply(state);
    }
}
