// Stand-in for Minecraft's ModelManager: the baked models of the current resources, replaced on reload.
package net.minecraft.client.resources.model;

import java.util.Map;

public class ModelManager {
    private volatile BlockStateModelSet blockStateModelSet = new BlockStateModelSet(Map.of());

    public BlockStateModelSet getBlockStateModelSet() {
        return blockStateModelSet;
    }

    public void reload(BlockStateModelSet models) {
        blockStateModelSet = models;
    }
}
