// Stand-in for Minecraft's BlockState: one numbered state of a block, with the fluid it holds.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    private final FluidState fluid;

    public BlockState(Block block, FluidState fluid) {
        this.block = block;
        this.fluid = fluid;
    }

    public Block getBlock() {
        return block;
    }

    public FluidState getFluidState() {
        return fluid;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        return block.tags().contains(tag);
    }

    public boolean isAir() {
        return block.renderShape() == RenderShape.INVISIBLE && fluid.isEmpty() && block.shape().isEmpty()
                && block.collision().isEmpty();
    }

    public RenderShape getRenderShape() {
        return block.renderShape();
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return block.shape();
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return block.collision();
    }

    public int getLightEmission() {
        return block.lightEmission();
    }
}
