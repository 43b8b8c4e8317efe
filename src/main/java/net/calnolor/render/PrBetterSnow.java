package net.calnolor.render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.BlockQuadOutput;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.DiodeBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.RedstoneWireBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.Vec3;

/**
 * BetterSnow core.
 * <p>
 * Decides which non-full blocks next to snow get a snow layer overlay
 * ({@link #shouldRender}) and renders the vanilla snow layer model into the
 * host block's cell ({@link #renderSnow}).
 */
public final class PrBetterSnow {

    /** True while {@link #renderSnow} is emitting snow geometry on this thread. */
    private static final ThreadLocal<Boolean> RENDERING_SNOW = ThreadLocal.withInitial(() -> false);

    /** Cached vanilla snow layer state, lazily created on first render. */
    private static volatile BlockState snowLayerState;
    /** Cached vanilla snow layer block state model, lazily created on first render. */
    private static volatile BlockStateModel snowModel;

    private PrBetterSnow() {}

    /**
     * Built lazily; a race only recomputes the same default snow state.
     */
    private static BlockState getSnowLayerState() {
        BlockState state = snowLayerState;
        if (state == null) {
            state = Blocks.SNOW.defaultBlockState();
            snowLayerState = state;
        }
        return state;
    }

    /** True while {@link #renderSnow} is rendering the snow overlay. */
    public static boolean isRenderingSnow() {
        // Per-thread flag; it is true only inside the try block of renderSnow.
        return RENDERING_SNOW.get();
    }

    /** Drop cached snow state and model. */
    public static void clearCaches() {
        // A null model makes the next renderSnow fetch it again from the model manager.
        snowModel = null;
        snowLayerState = null;
    }

    // --- topological gate (shouldRender) -------------------------------------

    /**
     * Blocks eligible for a snow overlay layer.
     */
    public static boolean isSnowEligible(BlockState state, BlockAndTintGetter level, BlockPos pos) {
        // Air and snow itself never get an overlay.
        if (state.isAir()) return false;
        if (state.is(Blocks.SNOW) || state.is(Blocks.SNOW_BLOCK)) return false;

        // fences, walls, bars, panes and gates
        if (state.getBlock() instanceof FenceBlock
                || state.getBlock() instanceof WallBlock
                || state.getBlock() instanceof IronBarsBlock
                || state.getBlock() instanceof CrossCollisionBlock
                || state.getBlock() instanceof FenceGateBlock) {
            return true;
        }

        // Only bottom-half stairs qualify. A state without HALF returns false.
        if (state.getBlock() instanceof StairBlock) {
            return state.hasProperty(BlockStateProperties.HALF)
                    && state.getValue(BlockStateProperties.HALF) == Half.BOTTOM;
        }
        // Only bottom slabs qualify; top and double slabs return false.
        if (state.getBlock() instanceof SlabBlock) {
            return state.hasProperty(BlockStateProperties.SLAB_TYPE)
                    && state.getValue(BlockStateProperties.SLAB_TYPE) == SlabType.BOTTOM;
        }

        if (state.getBlock() instanceof BushBlock || state.getBlock() instanceof SugarCaneBlock) {
            // Double-height plants only accept the overlay on their lower half.
            if (state.getBlock() instanceof DoublePlantBlock) {
                return state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                        && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER;
            }
            return true;
        }

        if (state.getBlock() instanceof RedstoneWireBlock || state.getBlock() instanceof FlowerPotBlock) return true;

        // Only floor-mounted levers and buttons qualify; wall and ceiling ones return false.
        if (state.getBlock() instanceof LeverBlock || state.getBlock() instanceof ButtonBlock) {
            return state.hasProperty(BlockStateProperties.ATTACH_FACE)
                    && state.getValue(BlockStateProperties.ATTACH_FACE) == AttachFace.FLOOR;
        }
        if (state.getBlock() instanceof DiodeBlock) {
            return true;
        }

        // Only standing lanterns qualify. A lantern state without HANGING returns false.
        if (state.getBlock() instanceof LanternBlock) {
            return state.hasProperty(BlockStateProperties.HANGING)
                    && !state.getValue(BlockStateProperties.HANGING);
        }

        // Tags act as the fallback for blocks not matched by class above.
        return state.is(BlockTags.FLOWERS) || state.is(BlockTags.CROPS) || state.is(BlockTags.SAPLINGS);
    }

    /** Checks the four horizontal neighbours (not diagonals) for snow or snowy blocks. */
    public static boolean hasSnowNeighbours(BlockAndTintGetter level, BlockPos pos) {
        // Only the four sides are checked; snow above, below or on a diagonal does not count.
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos neighbourPos = pos.relative(dir);
            BlockState neighbour = level.getBlockState(neighbourPos);
            if (neighbour.is(Blocks.SNOW) || neighbour.is(Blocks.SNOW_BLOCK)) {
                return true;
            }
            // A neighbour flagged SNOWY, such as snowy grass, counts the same as snow.
            if (neighbour.hasProperty(BlockStateProperties.SNOWY)
                    && neighbour.getValue(BlockStateProperties.SNOWY)) {
                return true;
            }
        }
        return false;
    }

    /** True when the block is eligible and has a snowy horizontal neighbour. */
    public static boolean shouldRender(BlockAndTintGetter level, BlockState state, BlockPos pos) {
        // The eligibility test reads no neighbours, so it runs first and spares the four reads for
        // ineligible blocks.
        return isSnowEligible(state, level, pos) && hasSnowNeighbours(level, pos);
    }

    // --- rendering -----------------------------------------------------------

    /**
     * Render the vanilla snow layer model into {@code output} for a snow overlay
     * on {@code hostState}, with the host block's model offset removed.
     *
     * @param renderer the level {@link ModelBlockRenderer}.
     * @param output the active {@link BlockQuadOutput}.
     * @param x the X position passed for the host block.
     * @param y the Y position passed for the host block.
     * @param z the Z position passed for the host block.
     * @param level the host level.
     * @param hostState the host block state to add snow to.
     * @param pos the host block position to add snow to.
     * @param seed the host block seed.
     */
    public static void renderSnow(
            ModelBlockRenderer renderer,
            BlockQuadOutput output,
            float x,
            float y,
            float z,
            BlockAndTintGetter level,
            BlockState hostState,
            BlockPos pos,
            long seed) {

        // The flag is set before the model lookup. The finally block clears it even if
        // tessellation throws.
        RENDERING_SNOW.set(true);
        try {
            BlockState snowState = getSnowLayerState();
            BlockStateModel model = snowModel;
            // If the lookup gives null, null is stored and nothing is drawn; the next call tries
            // again.
            if (model == null) {
                model = Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(snowState);
                snowModel = model;
            }
            if (model != null) {
                // Remove the host block's model offset so the snow sits on the cell grid.
                Vec3 offset = hostState.getOffset(pos);
                float ox = (float) (x - offset.x);
                float oy = (float) (y - offset.y);
                float oz = (float) (z - offset.z);
                // The snow state and model are drawn with the host's position and seed.
                renderer.tesselateBlock(output, ox, oy, oz, level, pos, snowState, model, seed);
            }
        } finally {
            RENDERING_SNOW.set(false);
        }
    }
}
