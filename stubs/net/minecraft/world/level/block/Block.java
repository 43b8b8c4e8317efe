// Stand-in for Minecraft's Block: a block type with its shape, collision shape, render shape and tags.
// Every state made is numbered in one global table, read back by stateById and getId.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

public class Block {
    private static final List<BlockState> STATES = new CopyOnWriteArrayList<>();
    /** Every state made, by id. */
    public static final IdMapper BLOCK_STATE_REGISTRY = new IdMapper();
    private static final Map<BlockState, Integer> IDS = new ConcurrentHashMap<>();

    static {
        // The named blocks are numbered first, so air is state 0 whichever block is made first.
        Blocks.bootstrap();
    }

    private final VoxelShape shape, collision;
    private final RenderShape renderShape;
    private final Set<TagKey<Block>> tags;
    private final BlockState defaultState;
    private final Map<List<Object>, BlockState> variants = new ConcurrentHashMap<>();
    private int light;
    private SoundType sound = SoundType.STONE;
    private final List<BlockState> states = new CopyOnWriteArrayList<>();

    /** A liquid block's own state holds its fluid. */
    @SafeVarargs
    public Block(VoxelShape shape, VoxelShape collision, RenderShape renderShape, boolean liquid, TagKey<Block>... tags) {
        this.shape = shape;
        this.collision = collision;
        this.renderShape = renderShape;
        this.tags = Set.of(tags);
        this.defaultState = register(new BlockState(this, liquid ? new FluidState(this) : FluidState.EMPTY));
    }

    /** A further state of this block holding the fluid of {@code liquid} (a waterlogged form). */
    public BlockState withFluid(Block liquid) {
        return register(new BlockState(this, new FluidState(liquid)));
    }

    /** The state of this block holding {@code fluid} with the property {@code values}, made and numbered once. */
    public BlockState stateWith(FluidState fluid, Map<Property<?>, Object> values) {
        return variants.computeIfAbsent(List.of(fluid, Map.copyOf(values)), k -> register(new BlockState(this, fluid, values)));
    }

    private static synchronized BlockState register(BlockState state) {
        IDS.put(state, STATES.size());
        STATES.add(state);
        state.getBlock().states.add(state);
        return state;
    }

    /** This block, giving off the given block light. */
    public Block lightLevel(int light) {
        this.light = light;
        return this;
    }

    public Block sound(SoundType sound) {
        this.sound = sound;
        return this;
    }

    public SoundType soundType() {
        return sound;
    }

    public StateDefinition getStateDefinition() {
        return new StateDefinition(List.copyOf(states));
    }

    public record StateDefinition(List<BlockState> getPossibleStates) {
    }

    public static final class IdMapper {
        public int size() {
            return STATES.size();
        }
    }

    public int lightEmission() {
        return light;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public VoxelShape shape() {
        return shape;
    }

    public VoxelShape collision() {
        return collision;
    }

    public RenderShape renderShape() {
        return renderShape;
    }

    public Set<TagKey<Block>> tags() {
        return tags;
    }

    /** Unknown ids read as air. */
    public static BlockState stateById(int id) {
        return id >= 0 && id < STATES.size() ? STATES.get(id) : Blocks.AIR.defaultBlockState();
    }

    public static int getId(@Nullable BlockState state) {
        Integer id = state == null ? null : IDS.get(state);
        return id == null ? 0 : id;
    }

    public static boolean isShapeFullBlock(VoxelShape shape) {
        for (var axis : net.minecraft.core.Direction.Axis.values()) {
            if (shape.min(axis) > 0 || shape.max(axis) < 1) return false;
        }
        return !shape.isEmpty();
    }

    /** Whether the shape covers the whole given face of the cell. */
    public static boolean isFaceFull(VoxelShape shape, net.minecraft.core.Direction face) {
        if (shape.isEmpty()) return false;
        var axis = face.getAxis();
        for (var other : net.minecraft.core.Direction.Axis.values()) {
            if (other != axis && (shape.min(other) > 0 || shape.max(other) < 1)) return false;
        }
        boolean positive = face == net.minecraft.core.Direction.UP || face == net.minecraft.core.Direction.SOUTH
                || face == net.minecraft.core.Direction.EAST;
        return positive ? shape.max(axis) >= 1 : shape.min(axis) <= 0;
    }
}
