package net.calnolor.farlands.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSpecialEffects;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.calnolor.farlands.lod.BlockShapes;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Resolves, once per block state, how a block looks: the atlas sprites of its top, side and
 * bottom, their tint indices, its solid height in sixteenths, its material class and whether it
 * is a fluid or a plant. Also caches biome tint colours per state, tint index and biome.
 */
public final class BlockLooks {
    /** Fixed position where tints are sampled when no column is given. */
    private static final BlockPos TINT_POS = new BlockPos(0, 64, 0);

    /**
     * Cached so that each loop avoids the array copy made by values().
     */
    private static final Direction[] DIRECTIONS = Direction.values();

    /** How a block state is drawn: which atlas sprites cover its top, side and bottom and their
     * tint indices, whether it is a fluid, whether its art has transparency, its solid height in
     * sixteenths, its material class, whether it is a plant or translucent, the state id of the
     * fluid block it is logged with (-1 if none), how many plant segments it fills, and whether
     * its side sprite is a layered overlay. */
    public record Look(
        int top,
        int side,
        int bottom,
        int topTint,
        int sideTint,
        int bottomTint,
        boolean fluid,
        boolean cutout,
        int height,
        int material,
        boolean plant,
        boolean translucent,
        int water,
        int segments,
        boolean layered) {}

    /**
     * Volatile, so a swapped fluid look set reaches every thread.
     */
    public static volatile FluidLooks fluids = FluidLooks.VANILLA;

    private final SpriteTable sprites;

    /**
     * Volatile, so a table replaced by growth or clear is seen by readers that take no lock.
     */
    private volatile Look[] looks = new Look[0];

    private static final int TINT_BITS = 14;

    private volatile Tint[] tints = new Tint[1 << TINT_BITS];

    /**
     * Kept per thread because set and at mutate the level.
     */
    private final ThreadLocal<TintLevel> tintLevels = ThreadLocal.withInitial(TintLevel::new);

    private final ThreadLocal<BlockPos.MutableBlockPos> tintPositions =
        ThreadLocal.withInitial(BlockPos.MutableBlockPos::new);

    /** Scratch model-part buffer reused across resolutions. */
    private final ThreadLocal<List<BlockStateModelPart>> parts =
        ThreadLocal.withInitial(ArrayList::new);

    public BlockLooks(SpriteTable sprites) {
        this.sprites = sprites;
    }

    public void clear() {
        // Fresh arrays rather than in-place wipes: readers access these tables without a lock.
        looks = new Look[0];
        // The cache always has 1 << TINT_BITS = 16384 slots.
        tints = new Tint[1 << TINT_BITS];
    }

    public Look look(int stateId) {
        Look[] table = looks;
        // Ids outside the table, including negative ones, fall through to resolution.
        if (stateId >= 0 && stateId < table.length) {
            Look known = table[stateId];
            if (known != null) return known;
        }

        Look look;
        try {
            look = resolve(Block.stateById(stateId));
        } catch (RuntimeException e) {
            // When resolution fails, the state falls back to sprite 0, no tint, full height and
            // material 0.
            look = new Look(0, 0, 0, -1, -1, -1, false, false, 16, 0, false, false, -1, 0, false);
        }

        // Negative ids are never stored and resolve again on each call.
        if (stateId >= 0) remember(stateId, look);
        return look;
    }

    /** Stores a look, growing the table under the lock when the id lies beyond it. */
    private void remember(int stateId, Look look) {
        Look[] table = looks;
        if (stateId >= table.length) {
            synchronized (this) {
                table = looks;
                if (stateId >= table.length) {
                    // Growing straight to the registry size means one copy usually covers every
                    // later id.
                    table = Arrays.copyOf(table, Math.max(stateId + 1, Block.BLOCK_STATE_REGISTRY.size()));
                    looks = table;
                }
            }
        }
        table[stateId] = look;
    }

    private Look resolve(BlockState state) {
        FluidState fluid = state.getFluidState();
        if (!fluid.isEmpty() && state.getBlock() instanceof LiquidBlock) {
            TintLevel level = tintLevels.get();
            level.set(null, state, 0, 384);
            TextureAtlasSprite still = fluids.still(fluid, level, TINT_POS);
            // A fluid without a still sprite falls back to sprite 0.
            int sprite = still == null ? 0 : sprites.index(still);
            // Fluids show their still sprite on every face; lava and water get distinct material classes.
            return new Look(sprite, sprite, sprite, 0, 0, 0, true, false, 16, fluid.is(FluidTags.LAVA) ? 6 : 12, false, false, -1, 0, false);
        }

        BlockStateModel model = Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(state);
        List<BlockStateModelPart> list = parts.get();
        list.clear();
        // A fixed seed picks the same model variant every time, so a state always resolves to the
        // same look.
        model.collectParts(RandomSource.create(42), list);

        // Open blocks without collision, other than snow layers, resolve as plants from their
        // first unculled quad.
        if (!(state.getBlock() instanceof SnowLayerBlock) && state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty() && !closed(list)) {
            // With a null direction, this returns the first unculled quad of any part.
            BakedQuad cross = find(list, null);
            TextureAtlasSprite plantSprite = cross != null ? cross.materialInfo().sprite() : model.particleMaterial().sprite();

            int sprite = sprites.index(plantSprite);
            int tintIndex = cross != null ? cross.materialInfo().tintIndex() : -1;

            // Waterlogged plants carry the state id of their fluid's block.
            int water = fluid.isEmpty() ? -1 : Block.getId(fluid.createLegacyBlock());

            // Up-facing area against lateral area decides how many segments the plant fills and
            // how tall its top is.
            float[] cover = cover(list);
            // Up-facing area sets the segment count in quarters. For example, 0.5 of a block gives
            // round(2.0) = 2 segments, clamped to 1..4. Plants whose lateral area is at least as
            // large, such as crossed quads, get 0.
            int segments = cover[0] > 0f && cover[0] >= cover[1]
                ? Math.max(1, Math.min(4, Math.round(cover[0] * 4f))) : 0;
            // The top height is in sixteenths from the highest up-facing vertex. For example, 0.25
            // gives 4, clamped to 1..15. Plants without segments use the full 16.
            int height = segments > 0 ? Math.max(1, Math.min(15, Math.round(cover[2] * 16f))) : 16;

            return new Look(sprite, sprite, sprite, tintIndex, tintIndex, tintIndex, false, true, height, material(state, false), true, false, water, segments, false);
        }
        BakedQuad up = find(list, Direction.UP);
        BakedQuad side = firstNonNull(
            find(list, Direction.NORTH),
            find(list, Direction.EAST),
            find(list, Direction.SOUTH),
            find(list, Direction.WEST)
        );
        BakedQuad down = find(list, Direction.DOWN);

        TextureAtlasSprite particle = model.particleMaterial().sprite();

        int top = sprites.index(up != null ? up.materialInfo().sprite() : particle);
        // A model without side quads uses its top sprite, then the particle sprite.
        int baseSide = sprites.index(side != null ? side.materialInfo().sprite() : (up != null ? up.materialInfo().sprite() : particle));
        int bottom = sprites.index(down != null ? down.materialInfo().sprite() : particle);

        // Transparent top or side art lets whatever lies behind show through.
        boolean cutout = sprites.hasTransparency(top) || sprites.hasTransparency(baseSide);

        // An untinted side with a tinted overlay on the same face gets a layered sprite and the
        // overlay's tint.
        BakedQuad overlay = side == null ? null : overlay(list, side);
        // The layered sprite combines the base side and the overlay, and this is what marks the
        // look as layered.
        int sideSprite = overlay == null ? baseSide : sprites.layered(baseSide, sprites.index(overlay.materialInfo().sprite()));
        int sideTint = overlay != null ? overlay.materialInfo().tintIndex() : (side != null ? side.materialInfo().tintIndex() : -1);

        BakedQuad any = up != null ? up : side;
        // Translucency comes from the top quad, or from the side quad when there is no top.
        boolean translucent = any != null && any.materialInfo().layer() == ChunkSectionLayer.TRANSLUCENT;
        boolean mixed = mixedSides(list);

        Look own = new Look(
            top,
            sideSprite,
            bottom,
            up != null ? up.materialInfo().tintIndex() : -1,
            sideTint,
            down != null ? down.materialInfo().tintIndex() : -1,
            false,
            cutout,
            BlockShapes.heightSixteenths(state),
            material(state, up != null && up.materialInfo().tintIndex() >= 0),
            false,
            translucent,
            -1,
            0,
            sideSprite != baseSide
        );

        // A state whose horizontal sides differ, and which differs from its default state only in
        // boolean properties, borrows the side look of that default when its sides are uniform.
        BlockState plain = state.getBlock().defaultBlockState();
        // Only states that differ from the default in boolean properties alone qualify. Any other
        // property could change what the sides show.
        if (mixed && plain != state && onlyFlags(state, plain) && uniformSides(plain)) {
            // This cannot recurse further, because for the default state plain equals state and
            // the branch is skipped.
            Look base = look(Block.getId(plain));
            return new Look(own.top(), base.side(), own.bottom(), own.topTint(), base.sideTint(), own.bottomTint(), false, own.cutout() || base.cutout(), own.height(), own.material(), false, own.translucent(), -1, 0, base.layered());
        }

        return own;
    }

    /** Whether all four horizontal faces have quads and they use more than one sprite. */
    private static boolean mixedSides(List<BlockStateModelPart> parts) {
        TextureAtlasSprite first = null;
        boolean mixed = false;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BakedQuad quad = find(parts, direction);
            // A missing horizontal face means the sides do not count as mixed.
            if (quad == null) return false;
            if (first == null) first = quad.materialInfo().sprite();
            else if (quad.materialInfo().sprite() != first) mixed = true;
        }
        return mixed;
    }

    /** Whether the state's model has quads on all four horizontal faces, all with one sprite. */
    private static boolean uniformSides(BlockState state) {
        List<BlockStateModelPart> parts = new ArrayList<>();
        Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(state)
            .collectParts(RandomSource.create(42), parts);
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (find(parts, direction) == null) return false;
        }
        return !mixedSides(parts);
    }

    /** Whether every non-boolean property of {@code state} has the same value as in {@code plain}. */
    private static boolean onlyFlags(BlockState state, BlockState plain) {
        for (Property<?> property : state.getProperties()) {
            if (property instanceof BooleanProperty) continue;
            if (!state.getValue(property).equals(plain.getValue(property))) return false;
        }
        return true;
    }

    /** A tinted quad with a different sprite on {@code base}'s face, culled or unculled, when
     * {@code base} itself is untinted. */
    private static @Nullable BakedQuad overlay(List<BlockStateModelPart> parts, BakedQuad base) {
        // A side that is tinted itself gets no overlay.
        if (base.materialInfo().tintIndex() >= 0) return null;

        Direction direction = base.direction();
        for (BlockStateModelPart part : parts) {
            // Pass 0 searches the face's culled bucket and pass 1 the unculled quads, keeping only
            // those facing the same way.
            for (int pass = 0; pass < 2; pass++) {
                for (BakedQuad quad : part.getQuads(pass == 0 ? direction : null)) {
                    if (quad == base || quad.direction() != direction) continue;
                    if (quad.materialInfo().tintIndex() >= 0 && quad.materialInfo().sprite() != base.materialInfo().sprite()) {
                        return quad;
                    }
                }
            }
        }

        return null;
    }

    /** Quad area facing up (index 0), quad area facing elsewhere (index 1), and the highest vertex
     * height of the up-facing quads (index 2), all in block units. */
    private static float[] cover(List<BlockStateModelPart> parts) {
        float[] cover = new float[3];
        for (BlockStateModelPart part : parts) {
            // The extra last index stands for the unculled bucket, looked up with null.
            for (int index = 0; index <= DIRECTIONS.length; index++) {
                for (BakedQuad quad : part.getQuads(index == DIRECTIONS.length ? null : DIRECTIONS[index])) {
                    Vector3fc corner0 = quad.position(0);
                    Vector3fc corner1 = quad.position(1);
                    Vector3fc corner2 = quad.position(2);
                    Vector3fc corner3 = quad.position(3);
                    // Cross product of the quad's diagonals: half its length is the quad's area.
                    float ax = corner2.x() - corner0.x();
                    float ay = corner2.y() - corner0.y();
                    float az = corner2.z() - corner0.z();
                    float bx = corner3.x() - corner1.x();
                    float by = corner3.y() - corner1.y();
                    float bz = corner3.z() - corner1.z();
                    float nx = ay * bz - az * by;
                    float ny = az * bx - ax * bz;
                    float nz = ax * by - ay * bx;
                    float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                    // Degenerate quads with collinear or zero-length diagonals have no area and
                    // would give no usable normal.
                    if (length <= 1e-6F) continue;
                    // A quad counts as facing up or down when its normal lies within about 45
                    // degrees of vertical, since |ny| must exceed 0.7 of the length. Down-facing
                    // quads add to neither area.
                    if (Math.abs(ny) > 0.7F * length) {
                        if (ny > 0f) {
                            // For a flat 1x1 square the diagonals are perpendicular with length √2
                            // each, so the cross product has length 2 and the area is 1.
                            cover[0] += length * 0.5F;
                            cover[2] = Math.max(cover[2], Math.max(Math.max(corner0.y(), corner1.y()), Math.max(corner2.y(), corner3.y())));
                        }
                    } else {
                        cover[1] += length * 0.5F;
                    }
                }
            }
        }
        return cover;
    }

    /** Whether every face direction has a culled quad in some part of the model. */
    private static boolean closed(List<BlockStateModelPart> parts) {
        // A model is closed only when all six faces have a culled quad. Closed models never take
        // the plant path.
        for (Direction direction : DIRECTIONS) {
            boolean covered = false;

            for (BlockStateModelPart part : parts) {
                if (!part.getQuads(direction).isEmpty()) {
                    covered = true;
                    break;
                }
            }

            if (!covered) return false;
        }

        return true;
    }

    /** The material class of a block state, taken from its tags, light emission and sound type;
     * a tinted top splits dirt-like blocks into their own class. */
    private static int material(BlockState state, boolean tintedTop) {
        // The first match wins, so order matters. For example, glowing logs land in class 15, not
        // 3, and leaves stay class 1 even when they emit light.
        if (state.is(BlockTags.LEAVES)) return 1;
        if (state.getLightEmission() > 0) return 15;
        if (state.is(BlockTags.LOGS) || state.is(BlockTags.PLANKS)) return 3;
        if (state.is(BlockTags.SNOW) || state.is(BlockTags.ICE) || state.is(Blocks.SNOW_BLOCK)) return 8;
        if (state.is(BlockTags.SAND)) return 9;
        if (state.is(BlockTags.TERRACOTTA)) return 10;
        if (state.is(BlockTags.BASE_STONE_NETHER) || state.is(BlockTags.NYLIUM)) return 11;
        // Dirt-like blocks with a tinted top form class 13, and all other dirt forms class 5.
        if (state.is(BlockTags.DIRT)) return tintedTop ? 13 : 5;
        if (state.is(Blocks.DEEPSLATE) || state.is(Blocks.COBBLED_DEEPSLATE)) return 7;
        if (state.getSoundType() == SoundType.METAL) return 4;
        if (state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.MINEABLE_WITH_PICKAXE)) return 2;
        return 0;
    }

    @SafeVarargs
    private static <T> @Nullable T firstNonNull(T... values) {
        for (T value : values) {
            if (value != null) return value;
        }
        return null;
    }

    /** The first quad on the given face, looked up in the culled buckets first and then among the
     * unculled quads facing that way. */
    private static @Nullable BakedQuad find(List<BlockStateModelPart> parts, Direction direction) {
        for (BlockStateModelPart part : parts) {
            List<BakedQuad> culled = part.getQuads(direction);
            if (!culled.isEmpty()) return culled.getFirst();
        }

        for (BlockStateModelPart part : parts) {
            for (BakedQuad quad : part.getQuads(null)) {
                if (quad.direction() == direction) return quad;
            }
        }

        return null;
    }

    /** Tint colour sampled at the fixed origin column. */
    public int tint(int stateId, int tintIndex, boolean fluid, int biomeId, Registry<Biome> biomes) {
        return tint(stateId, tintIndex, fluid, biomeId, biomes, 0, 0);
    }

    /** Tint colour at a world column. Biomes whose colour depends on position are computed at the
     * column each time; all others are cached per state, tint index and biome. */
    public int tint(int stateId, int tintIndex, boolean fluid, int biomeId, Registry<Biome> biomes, int x, int z) {
        // A negative tint index means the quad is untinted, so the colour is plain white.
        if (tintIndex < 0) return 0xFFFFFF;
        // An unknown biome id yields null, and that null is still cached under its key.
        Biome biome = biomes.byId(biomeId);
        // Position-dependent biomes bypass the cache and are computed for each column.
        if (biome != null && placeDependent(biome)) return compute(stateId, tintIndex, fluid, biome, x, z);

        // Packs the cache key as the state id in the high 32 bits, the tint index's low 8 bits at
        // bit 16 and the biome id's low 16 bits at the bottom. For example, state 5, tint 1 and
        // biome 3 give 0x0000000500010003.
        long key = (long) stateId << 32 | (long) (tintIndex & 0xFF) << 16 | biomeId & 0xFFFF;
        Tint[] table = tints;
        // Multiplicative hash whose top TINT_BITS bits pick one of 16384 slots. Each slot holds
        // one entry, so a colliding key replaces it, and the key check below turns a replaced
        // entry into a miss.
        int slot = (int) ((key * 0x9E3779B97F4A7C15L) >>> (64 - TINT_BITS));

        Tint known = table[slot];
        if (known != null && known.key == key) return known.color;

        // Cached colours are sampled at the origin column, so every column shares one entry.
        int color = compute(stateId, tintIndex, fluid, biome, 0, 0);
        // Tint is an immutable record, so a racing reader sees either the old pair or the new one,
        // never one key with another key's colour.
        table[slot] = new Tint(key, color);
        return color;
    }

    /** Whether the biome's grass colour modifier, other than none and dark forest, makes its tint
     * depend on position. */
    private static boolean placeDependent(Biome biome) {
        BiomeSpecialEffects.GrassColorModifier modifier = biome.getSpecialEffects().grassColorModifier();
        return modifier != BiomeSpecialEffects.GrassColorModifier.NONE && modifier != BiomeSpecialEffects.GrassColorModifier.DARK_FOREST;
    }

    private int compute(int stateId, int tintIndex, boolean fluid, @Nullable Biome biome, int x, int z) {
        int color = 0xFFFFFF;
        try {
            BlockState state = Block.stateById(stateId);

            TintLevel level = tintLevels.get();
            level.set(biome, state, 0, 384);
            level.at(x, z);
            // The origin column reuses the fixed position. Other columns use this thread's mutable
            // position at height 64.
            BlockPos pos = x == 0 && z == 0 ? TINT_POS : tintPositions.get().set(x, 64, z);

            if (fluid) {
                int fluidColor = fluids.tint(state.getFluidState(), level, pos);
                // -1 means the fluid gave no colour, so the white default stays.
                if (fluidColor != -1) color = fluidColor;
            } else {
                BlockTintSource source = Minecraft.getInstance().getBlockColors().getTintSource(state, tintIndex);
                if (source != null) color = source.colorInWorld(state, level, pos);
            }
        } catch (RuntimeException ignored) {
            // Unresolvable tint source; keep the neutral default.
        }
        // The alpha bits are dropped so only RGB is returned.
        return color & 0xFFFFFF;
    }

    private record Tint(long key, int color) {}
}
