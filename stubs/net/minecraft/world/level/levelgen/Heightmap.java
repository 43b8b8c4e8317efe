// Stand-in for Minecraft's Heightmap: the column-top kinds and which blocks count for each.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;

public final class Heightmap {
    private Heightmap() {}

    /**
     * Lacks MOTION_BLOCKING_NO_LEAVES, which Minecraft's Heightmap.Types has.
     */
    public enum Types {
        WORLD_SURFACE_WG(state -> !state.isAir()),
        WORLD_SURFACE(state -> !state.isAir()),
        OCEAN_FLOOR_WG(Types::blocksMotion),
        OCEAN_FLOOR(Types::blocksMotion),
        MOTION_BLOCKING(state -> blocksMotion(state) || !state.getFluidState().isEmpty());

        private final Predicate<BlockState> opaque;

        Types(Predicate<BlockState> opaque) { this.opaque = opaque; }

        public Predicate<BlockState> isOpaque() { return opaque; }

        private static boolean blocksMotion(BlockState state) {
            return !state.getBlock().collision().isEmpty() && state.getFluidState().isEmpty();
        }
    }
}
