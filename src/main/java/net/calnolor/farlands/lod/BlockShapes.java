package net.calnolor.farlands.lod;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Decides whether a block belongs in the LOD model, and how it is stored. Cached per state. */
public final class BlockShapes {

    /** Stored id meaning the block is dropped. */
    public static final int SKIP = -1;

    /**
     * Concurrent caches; two threads racing on the same key only repeat the computation.
     */
    private static final ConcurrentHashMap<BlockState, Integer> HEIGHTS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<BlockState, Integer> STORED = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Integer, Boolean> LOOSE = new ConcurrentHashMap<>();

    private BlockShapes() {}

    /**
     * Display height in sixteenths (1-16) for bottom-anchored blocks, else 16. Fluids
     * and leaves are always 16.
     */
    public static int heightSixteenths(BlockState state) {
        Integer cached = HEIGHTS.get(state);
        if (cached != null) return cached;
        int h = 16;
        try {
            if (state.getFluidState().isEmpty() && !state.is(BlockTags.LEAVES)) {
                VoxelShape shape = state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
                // Only shapes resting on the cell floor are shortened; a shape hanging from above
                // stays 16.
                if (!shape.isEmpty() && shape.min(Direction.Axis.Y) <= 0.01) {
                    double max = shape.max(Direction.Axis.Y);
                    // Rounded to sixteenths: a top at 0.5 gives 8, and a top at 0.02 rounds to 0
                    // and is raised to 1.
                    if (max < 0.99) h = Math.max(1, (int) Math.round(max * 16.0));
                }
            }
        } catch (RuntimeException ignored) {
        }
        // A shape lookup that throws leaves 16, and that result is cached like any other.
        HEIGHTS.put(state, h);
        return h;
    }

    /**
     * The state id to store for a block, or {@link #SKIP} to drop it. Narrow and
     * invisible blocks fall back to their fluid, if they hold one.
     */
    public static int stored(BlockState state) {
        Integer cached = STORED.get(state);
        if (cached != null) return cached;
        int id = computeStored(state);
        STORED.put(state, id);
        return id;
    }

    private static int computeStored(BlockState state) {
        if (state.isAir()) return SKIP;
        if (state.is(BlockTags.LEAVES)) return Block.getId(state);
        FluidState fluid = state.getFluidState();
        // The fluid's own block keeps its id; a block that merely holds fluid falls through to the
        // shape tests.
        if (!fluid.isEmpty() && state.getBlock() == fluid.createLegacyBlock().getBlock()) {
            return Block.getId(state); // the fluid block itself
        }
        // Fallback for every drop below: the block of the held fluid, or SKIP when the state is
        // dry.
        int base = fluid.isEmpty() ? SKIP : Block.getId(fluid.createLegacyBlock());
        try {
            if (state.getRenderShape() == RenderShape.INVISIBLE) return base;
            // Snow layers and powder snow are kept even where their collision shape is empty.
            boolean keepSmall = state.getBlock() instanceof SnowLayerBlock || state.is(Blocks.POWDER_SNOW);
            if (!keepSmall && state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty()) {
                // Passable blocks stay only if they are drawn as a model.
                return state.getRenderShape() == RenderShape.MODEL ? Block.getId(state) : base;
            }
            VoxelShape shape = state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
            if (shape.isEmpty()) return base;
            boolean fullXY = shape.min(Direction.Axis.X) <= 0.01 && shape.max(Direction.Axis.X) >= 0.99;
            boolean fullZY = shape.min(Direction.Axis.Z) <= 0.01 && shape.max(Direction.Axis.Z) >= 0.99;
            if (fullXY || fullZY) return Block.getId(state); // spans the whole cell along X or Z
            // Example: a shape 8/16 wide in both X and Z (0.5) is kept; one 6/16 wide (0.375)
            // falls back to base.
            double sx = shape.max(Direction.Axis.X) - shape.min(Direction.Axis.X);
            double sz = shape.max(Direction.Axis.Z) - shape.min(Direction.Axis.Z);
            // At least about half the cell wide in both horizontal directions.
            if (sx >= 0.49 && sz >= 0.49) return Block.getId(state);
            return base; // narrow shapes: only the fluid, if any
        } catch (RuntimeException ignored) {
            // A state whose shape cannot be read is kept as it is.
            return Block.getId(state);
        }
    }

    /** Whether a state has no fluid, no collision and a shape that is not a full block. */
    public static boolean loose(int stateId) {
        Boolean cached = LOOSE.get(stateId);
        if (cached != null) return cached;
        boolean loose;
        try {
            BlockState state = Block.stateById(stateId);
            loose = state.getFluidState().isEmpty()
                && state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty()
                && !Block.isShapeFullBlock(state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO));
        } catch (RuntimeException ignored) {
            // Ids that fail to resolve or whose shapes throw count as not loose, and that result
            // is cached too.
            loose = false;
        }
        LOOSE.put(stateId, loose);
        return loose;
    }
}
