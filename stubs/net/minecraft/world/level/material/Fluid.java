// Stand-in for Minecraft's Fluid: a fluid kind with the block that holds it.
package net.minecraft.world.level.material;

import java.util.function.Supplier;

import net.minecraft.world.level.block.state.BlockState;

public class Fluid {
    private final Supplier<BlockState> block;

    public Fluid(Supplier<BlockState> block) { this.block = block; }

    public FluidState defaultFluidState() { return new FluidState(this); }

    BlockState legacyBlock() { return block.get(); }
}
