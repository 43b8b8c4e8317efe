// Stand-in for Minecraft's BlockState: the one state of a stand-in block, answering from its properties.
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
    private final int id;

    public BlockState(Block block, int id) {
        this.block = block;
        this.id = id;
    }

    public int id() { return id; }

    public Block getBlock() { return block; }

    public boolean is(Block other) { return block == other; }

    public boolean is(TagKey<Block> tag) { return block.properties().tags().contains(tag); }

    public boolean isAir() { return block.properties().isAir(); }

    public FluidState getFluidState() {
        return block.properties().fluid() == null ? FluidState.EMPTY : block.properties().fluid().defaultFluidState();
    }

    public int getLightEmission() { return block.properties().light(); }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return block.properties().shape(); }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return block.properties().hasCollision() ? block.properties().shape() : VoxelShape.EMPTY;
    }

    public RenderShape getRenderShape() {
        return isAir() || block.properties().fluid() != null ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    @Override public String toString() { return block.name().toString(); }
}
