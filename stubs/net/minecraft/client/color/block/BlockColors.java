// Stand-in for Minecraft's BlockColors: tint sources per block and tint index, as the host registers them.
package net.minecraft.client.color.block;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public class BlockColors {
    private final Map<Block, BlockTintSource> sources = new ConcurrentHashMap<>();

    public void register(BlockTintSource source, Block... blocks) {
        for (Block block : blocks) sources.put(block, source);
    }

    public @Nullable BlockTintSource getTintSource(BlockState state, int tintIndex) {
        return tintIndex < 0 ? null : sources.get(state.getBlock());
    }
}
