package net.calnolor.render;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.NyliumBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.calnolor.CalnolorConfig;
import net.calnolor.ctm.PrQuads;

import org.jetbrains.annotations.Nullable;

/**
 * BetterGrass core.
 * <p>
 * Replaces the side-face quads of grass-like blocks with the block's TOP texture
 * (or the snow texture when snowy). The block being rendered is passed in through
 * thread-local context set by the caller.
 */
public final class PrBetterGrass {

    /** Block currently being rendered on this thread. */
    private static final ThreadLocal<BlockAndTintGetter> CURRENT_LEVEL = new ThreadLocal<>();
    /**
     * All three are set together by setContext and read by getFaceQuads. Callers must pair
     * setContext with clearContext, or a later render on the same thread sees a stale block.
     */
    private static final ThreadLocal<BlockPos> CURRENT_POS = new ThreadLocal<>();
    private static final ThreadLocal<BlockState> CURRENT_STATE = new ThreadLocal<>();

    /** (state, model part, horizontal facing, snowy) -> side quads. */
    private record CacheKey(BlockState state, BlockStateModelPart part, Direction facing, boolean snowy) {}
    /**
     * The key holds no neighbour data, so the fancy-mode neighbour check has to stay ahead of the
     * cache lookup. Failed lookups are never stored and are retried on the next call.
     */
    private static final Map<CacheKey, List<BakedQuad>> CACHE = new ConcurrentHashMap<>();

    /** Sprite of the snow layer's top face, resolved lazily. */
    private static volatile TextureAtlasSprite snowSprite;

    private PrBetterGrass() {}

    // --- context --------------------------------------------------------------

    public static void setContext(@Nullable BlockAndTintGetter level, @Nullable BlockPos pos,
            @Nullable BlockState state) {
        // Nulls are allowed; getFaceQuads then returns null and leaves faces untouched.
        CURRENT_LEVEL.set(level);
        CURRENT_POS.set(pos);
        CURRENT_STATE.set(state);
    }

    public static void clearContext() {
        // remove() drops this thread's entries instead of holding null values.
        CURRENT_LEVEL.remove();
        CURRENT_POS.remove();
        CURRENT_STATE.remove();
    }

    @Nullable
    public static BlockAndTintGetter getCurrentLevel() {
        return CURRENT_LEVEL.get();
    }

    @Nullable
    public static BlockPos getCurrentPos() {
        return CURRENT_POS.get();
    }

    @Nullable
    public static BlockState getCurrentState() {
        return CURRENT_STATE.get();
    }

    /** Wipe memoization caches. */
    public static void clearCaches() {
        // Call this when models or atlases change, because cached quads point at sprites from the
        // previous load.
        CACHE.clear();
        // Forces the snow sprite to be fetched again from the current model manager.
        snowSprite = null;
    }

    // --- logic ----------------------------------------------------------------

    /** True for blocks whose top texture should replace their side faces. */
    public static boolean isGrassLike(BlockState state) {
        Block block = state.getBlock();
        // plants are never treated as grass
        if (block instanceof BushBlock || block instanceof DoublePlantBlock) return false;
        if (block == Blocks.DIRT_PATH || block instanceof NyliumBlock) return true;
        // Blocks carrying the SNOWY property count as grass-like, as do blocks
        // whose registry path names a grass block.
        if (state.hasProperty(BlockStateProperties.SNOWY)) return true;
        String path = BuiltInRegistries.BLOCK.getKey(block).getPath();
        // Any registry path containing "grass_block" qualifies, so the endsWith test never changes
        // the result.
        return path.endsWith("_grass_block") || path.contains("grass_block");
    }

    /** True when the grass block should use its snowy look (snow above, or flagged). */
    public static boolean isSnowy(BlockAndTintGetter level, BlockPos pos, BlockState state) {
        // The state flag is checked first, which skips reading the block above.
        if (state.hasProperty(BlockStateProperties.SNOWY)
                && state.getValue(BlockStateProperties.SNOWY)) {
            return true;
        }
        BlockState above = level.getBlockState(pos.above());
        if (above.is(Blocks.SNOW) || above.is(Blocks.SNOW_BLOCK)) return true;
        // With BetterSnow enabled, a block above that gets a snow overlay also counts.
        if (CalnolorConfig.prBetterSnow && PrBetterSnow.shouldRender(level, above, pos.above())) {
            return true;
        }
        return false;
    }

    @Nullable
    private static TextureAtlasSprite getSnowSprite() {
        // The volatile field is read once. Two threads may both look it up, and both store the
        // same sprite.
        TextureAtlasSprite s = snowSprite;
        if (s == null) {
            try {
                BlockStateModel snowModel = Minecraft.getInstance().getModelManager()
                        .getBlockStateModelSet().get(Blocks.SNOW.defaultBlockState());
                List<BlockStateModelPart> parts = new ArrayList<>();
                // The sprite comes from the first UP quad of the first part of the snow layer
                // model.
                snowModel.collectParts(RandomSource.create(), parts);
                // If no part or quad is found, the field stays null and the next call tries again.
                if (!parts.isEmpty()) {
                    List<BakedQuad> quads = parts.get(0).getQuads(Direction.UP);
                    if (!quads.isEmpty()) {
                        s = quads.get(0).materialInfo().sprite();
                        snowSprite = s;
                    }
                }
            } catch (Throwable ignored) { }
        }
        return s;
    }

    /**
     * Side quads for {@code facing} with the block's TOP texture substituted, or
     * {@code null} to leave the face untouched.
     *
     * @param part the model part being rendered.
     * @param facing the face being rendered; only horizontal faces are replaced.
     * @return substituted side quads, or {@code null} when no replacement applies.
     */
    @Nullable
    public static List<BakedQuad> getFaceQuads(BlockStateModelPart part, Direction facing) {
        BlockState state = CURRENT_STATE.get();
        // Only horizontal faces are replaced; a null facing and the top and bottom faces keep
        // their own quads.
        if (state == null || facing == null || !facing.getAxis().isHorizontal() || !isGrassLike(state)) {
            return null;
        }
        BlockAndTintGetter level = CURRENT_LEVEL.get();
        BlockPos pos = CURRENT_POS.get();
        // Without a level and position the neighbours cannot be read, so the face stays as it is.
        if (level == null || pos == null) return null;

        boolean snowy = isSnowy(level, pos, state);

        // Fancy mode: only replace a side that faces a non-solid block with matching
        // grass (or snow) next to it or one block below it.
        if (CalnolorConfig.isBetterGrassFancy()) {
            BlockPos adjPos = pos.relative(facing);
            BlockState adjState = level.getBlockState(adjPos);
            // A solid neighbour hides this side, so nothing is replaced.
            if (adjState.isSolidRender()) {
                return null;
            }
            else {
                BlockPos belowPos = adjPos.below();
                BlockState belowState = level.getBlockState(belowPos);
                // A snowy side needs snow on the neighbour or directly under it.
                if (snowy) {
                    boolean neighborHasSnow = adjState.is(Blocks.SNOW) || adjState.is(Blocks.SNOW_BLOCK)
                            || (CalnolorConfig.prBetterSnow && PrBetterSnow.shouldRender(level, adjState, adjPos));
                    if (!neighborHasSnow && !belowState.is(Blocks.SNOW) && !belowState.is(Blocks.SNOW_BLOCK)) {
                        return null;
                    }
                } else if (adjState.getBlock() != state.getBlock()
                        && belowState.getBlock() != state.getBlock()) {
                    return null;
                }
            }
        }

        CacheKey key = new CacheKey(state, part, facing, snowy);
        List<BakedQuad> cached = CACHE.get(key);
        if (cached != null) return cached;

        // A snowy block skips its own top quads and always uses the snow sprite.
        List<BakedQuad> topQuads = snowy ? Collections.emptyList() : part.getQuads(Direction.UP);
        TextureAtlasSprite topSprite = topQuads.isEmpty()
                ? (snowy ? getSnowSprite() : null)
                : topQuads.get(0).materialInfo().sprite();
        if (topSprite == null && snowy) {
            // retry the snow sprite lookup
            topSprite = getSnowSprite();
        }
        // Nothing is cached here, so a sprite that shows up later still gets applied.
        if (topSprite == null) return null;

        // A tint index of -1 turns tinting off, so snow and untinted tops don't pick up the grass
        // colour.
        int tintIndex = snowy ? -1 : (topQuads.isEmpty() ? -1 : topQuads.get(0).materialInfo().tintIndex());
        List<BakedQuad> sideQuads = part.getQuads(facing);
        // Nothing is stored when the part has no quads on this side.
        if (sideQuads.isEmpty()) return null;

        List<BakedQuad> result = new ArrayList<>(sideQuads.size());
        for (BakedQuad side : sideQuads) {
            BakedQuad replaced = PrQuads.retexture(side, topSprite, tintIndex);
            result.add(replaced);
        }
        // Two threads may build the same key at once; the lists are equivalent, so the last put
        // wins.
        CACHE.put(key, result);
        return result;
    }
}
