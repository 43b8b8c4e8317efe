// Stand-in for Minecraft's BlockState: one numbered state of a block, with the fluid it holds and its property values.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    /** Written as the state's numeric id. */
    public static final Codec<BlockState> CODEC = Codec.INT.xmap(Block::stateById, Block::getId);

    private final Block block;
    private final FluidState fluid;
    private final Map<Property<?>, Object> values;

    public BlockState(Block block, FluidState fluid) {
        this(block, fluid, Map.of());
    }

    public BlockState(Block block, FluidState fluid, Map<Property<?>, Object> values) {
        this.block = block;
        this.fluid = fluid;
        this.values = Map.copyOf(values);
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Property<T> property) {
        Object value = values.get(property);
        if (value == null) throw new IllegalArgumentException("No property " + property + " on this state");
        return (T) value;
    }

    /** The state of the same block and fluid with {@code property} set to {@code value}. */
    public <T> BlockState setValue(Property<T> property, T value) {
        Map<Property<?>, Object> changed = new HashMap<>(values);
        changed.put(property, value);
        return block.stateWith(fluid, changed);
    }

    /** The model offset at a position; the blocks here draw on the cell grid. */
    public Vec3 getOffset(BlockPos pos) {
        return new Vec3(0, 0, 0);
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

    public java.util.Collection<Property<?>> getProperties() {
        return values.keySet();
    }

    /** A full, drawn cube hides what is behind it; leaves let light through. */
    public boolean canOcclude() {
        return block.renderShape() == RenderShape.MODEL && Block.isShapeFullBlock(block.shape()) && !is(net.minecraft.tags.BlockTags.LEAVES);
    }

    public boolean isSolidRender() {
        return canOcclude();
    }

    public net.minecraft.world.level.block.SoundType getSoundType() {
        return block.soundType();
    }
}
