package net.calnolor.farlands.gen;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Arrays;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.calnolor.farlands.lod.LodTile;
import net.calnolor.farlands.lod.Span;
import net.calnolor.farlands.lod.TileBuilder;

import org.jspecify.annotations.Nullable;

/**
 * Stamps captured feature templates into the columns of a far tile. Each
 * {@link FeatureCatalog.Kind} of a column's biome seeds candidate origins on its own grid, and
 * the highest fitting template is merged into the column's spans.
 */
final class FeatureStamper {
    // State id of a single snow layer on top of a column.
    private static final int SNOW = Block.getId(Blocks.SNOW.defaultBlockState());

    /**
     * A template is dropped for a column when its lowest kept run sits more than this far above
     * the column's floor, or more than half the template height if that is larger.
     */
    private static final int MAX_HANG = 12;

    /**
     * Cover runs are loose runs that start at most this many blocks above the template base.
     */
    private static final int COVER_LEVEL = 4;
    /**
     * Cover runs are at most this many blocks thick.
     */
    private static final int COVER_HEIGHT = 2;

    private final FeatureCatalog catalog;
    private final long seed;

    FeatureStamper(FeatureCatalog catalog, long seed) {
        this.catalog = catalog;
        this.seed = seed;
    }

    /**
     * Collects the biome ids present in the tile's ring and asks the catalog for the kinds of
     * each one the first time it is seen.
     */
    IntOpenHashSet learn(LodTile tile) {
        // Blocks per cell at this level; level 2 gives 4, so cell cx starts at originX + 4 * cx.
        int step = 1 << tile.level;
        IntOpenHashSet seen = new IntOpenHashSet();
        // The ring covers cells -1..64 on both axes, 66 * 66 = 4356 cells, one beyond each tile
        // edge.
        for (int cz = -1; cz <= 64; cz++) {
            for (int cx = -1; cx <= 64; cx++) {
                if (tile.count(cx, cz) != 0) {
                    int biome = Span.biome(tile.spans[tile.first(cx, cz)]);
                    // The catalog is asked once per biome id, at the first column found with it;
                    // its answer is not kept here.
                    if (seen.add(biome)) {
                        catalog.kinds(biome, tile.originX() + cx * step, tile.originZ() + cz * step);
                    }
                }
            }
        }
        return seen;
    }

    /**
     * Reads each ring column's ground, fluid, soil and biome, then merges the best fitting
     * feature template into every column that has one.
     *
     * @param touched per ring cell, columns to leave untouched; null when none are
     * @param realChunks per feature, the packed chunk positions already generated for real;
     *                   seeded origins in those chunks are skipped, and kinds with anchor 2 are
     *                   skipped entirely when this is given
     * @return a rebuilt tile when any feature was merged; the input tile otherwise
     */
    LodTile stamp(LodTile tile, boolean @Nullable [] touched, @Nullable Map<PlacedFeature, LongOpenHashSet> realChunks) {
        int step = 1 << tile.level;
        int originX = tile.originX();
        int originZ = tile.originZ();
        // One slot per ring cell, 66 * 66 = 4356; Integer.MIN_VALUE in ground and fluid means none
        // was found.
        int[] ground = new int[4356];
        int[] fluid = new int[4356]; // top of the first fluid span
        int[] biome = new int[4356];
        Block[] soil = new Block[4356];
        boolean[] snow = new boolean[4356]; // column starts with a snow layer
        Int2ObjectOpenHashMap<FeatureCatalog.Kind[]> kinds = new Int2ObjectOpenHashMap<>();
        for (int cz = -1; cz <= 64; cz++) {
            for (int cx = -1; cx <= 64; cx++) {
                int c = LodTile.cell(cx, cz);
                ground[c] = Integer.MIN_VALUE;
                fluid[c] = Integer.MIN_VALUE;
                // A surface snow span is skipped, so ground and fluid come from what lies below it.
                int from = tile.first(cx, cz);
                int count = tile.count(cx, cz);
                int i = 0;
                if (count > 0 && Span.state(tile.spans[from]) == SNOW) {
                    snow[c] = true;
                    i++;
                }
                // Fluid above the ground and loose spans are passed over; the first solid span is
                // the ground, so fluid[c] is only set by fluid lying above it.
                for (; i < count; i++) {
                    long span = tile.spans[from + i];
                    BlockState state = Block.stateById(Span.state(span));
                    if (!state.getFluidState().isEmpty()) {
                        if (fluid[c] == Integer.MIN_VALUE) {
                            fluid[c] = Span.top(span);
                        }
                    } else if (!loose(Span.state(span))) {
                        ground[c] = Span.top(span);
                        soil[c] = state.getBlock();
                        break;
                    }
                }
                if (count > 0) {
                    biome[c] = Span.biome(tile.spans[from]);
                    // Kinds are looked up once per biome for the whole tile, at the first column
                    // seen with that biome.
                    if (!kinds.containsKey(biome[c])) {
                        kinds.put(biome[c], catalog.kinds(biome[c], originX + cx * step, originZ + cz * step));
                    }
                }
            }
        }

        // Borrowed only once a feature is actually merged, so a tile with nothing to stamp is
        // returned unchanged.
        TileBuilder builder = null;
        // Reused by every merge call, which clears it first.
        LongArrayList pieces = new LongArrayList();
        for (int cz = -1; cz <= 64; cz++) {
            for (int cx = -1; cx <= 64; cx++) {
                int c = LodTile.cell(cx, cz);
                // Columns with neither ground nor fluid have nothing to stamp onto.
                if (ground[c] == Integer.MIN_VALUE && fluid[c] == Integer.MIN_VALUE) {
                    continue;
                }
                if (touched != null && touched[c]) {
                    continue;
                }
                FeatureCatalog.Kind[] options = kinds.get(biome[c]);
                if (options == null || options.length == 0) {
                    continue;
                }
                int wx = originX + cx * step;
                int wz = originZ + cz * step;

                FeatureTemplate best = null;
                int bestFirst = 0;
                int bestBase = 0;
                int bestTop = Integer.MIN_VALUE;
                int bestDx = 0;
                int bestDz = 0;
                boolean bestRebase = false;
                for (FeatureCatalog.Kind kind : options) {
                    if (realChunks != null && kind.anchor == 2) {
                        continue;
                    }
                    int g = kind.spacing;
                    int r = kind.reach;
                    LongOpenHashSet real = realChunks == null ? null : realChunks.get(kind.feature);

                    // Only grid cells that can hold an origin within reach of this column. With wx
                    // = 100, r = 5 and g = 16 that is gx = floorDiv(95, 16) = 5 to floorDiv(105,
                    // 16) = 6.
                    for (int gz = Math.floorDiv(wz - r, g); gz <= Math.floorDiv(wz + r, g); gz++) {
                        for (int gx = Math.floorDiv(wx - r, g); gx <= Math.floorDiv(wx + r, g); gx++) {
                            // The hash depends only on seed, kind and grid cell, so every column
                            // that reaches the same cell sees the same origin, rotation and
                            // template.
                            long h = mix(seed ^ kind.id * 0x9E3779B97F4A7C15L
                                    ^ gx * 0xC2B2AE3D27D4EB4FL ^ gz * 0x165667B19E3779B9L);
                            // The top 24 bits give a value in [0, 1); a grid cell holds an origin
                            // with probability presence.
                            if (((h >>> 40) * 0x1p-24f) >= kind.presence) {
                                continue;
                            }
                            long j = mix(h);
                            // 16 hash bits scaled to the cell width keep the origin inside its
                            // cell: 0x8000 with g = 16 lands 8 blocks in.
                            int ax = gx * g + (int) ((j & 0xFFFF) * g >>> 16);
                            int az = gz * g + (int) ((j >>> 16 & 0xFFFF) * g >>> 16);
                            int ox = wx - ax;
                            int oz = wz - az;
                            // Distance is per axis, so the footprint reach is a square around the
                            // origin.
                            if (Math.abs(ox) > r || Math.abs(oz) > r) {
                                continue;
                            }
                            if (real != null && real.contains(ChunkPos.pack(ax >> 4, az >> 4))) {
                                continue;
                            }

                            int rotation = (int) (j >>> 32) & 3;
                            // The template index uses 27 bits, so it is never negative and the
                            // modulo stays in range.
                            FeatureTemplate template = kind.templates[(int) (j >>> 34 & 0x7FFFFFFL)
                                    % kind.templates.length];
                            // Undo the placement rotation to get template coordinates.
                            int dx = rotateX(4 - rotation & 3, ox, oz);
                            int dz = rotateZ(4 - rotation & 3, ox, oz);
                            int first = template.first(dx, dz);
                            if (first < 0) {
                                continue;
                            }

                            // The base height comes from the cell the feature origin falls in.
                            int ac = LodTile.cell(clamp(Math.floorDiv(ax - originX, step)),
                                    clamp(Math.floorDiv(az - originZ, step)));
                            int base;
                            // Anchor 2 runs are stored at absolute heights.
                            if (kind.anchor == 2) {
                                base = 0;
                            } else if (kind.anchor == 1) {
                                // Fluid-anchored kinds stand on the fluid surface.
                                if (fluid[ac] == Integer.MIN_VALUE) {
                                    continue;
                                }
                                base = fluid[ac];
                            } else {
                                if (ground[ac] == Integer.MIN_VALUE || soil[ac] == null) {
                                    continue;
                                }
                                if (!kind.soils.isEmpty() && !kind.soils.contains(soil[ac])) {
                                    continue;
                                }
                                boolean wet = fluid[ac] != Integer.MIN_VALUE && fluid[ac] > ground[ac];
                                // water 1 needs fluid above the ground and water 0 needs none; any
                                // other value accepts both.
                                if (kind.water == 1 && !wet || kind.water == 0 && wet) {
                                    continue;
                                }
                                base = ground[ac];
                            }
                            // The first run of a template column is its highest, so this is the
                            // absolute top of the feature in this column.
                            int top = base + FeatureTemplate.top(template.run(first));
                            // Reject templates whose lowest solid run floats too far above this
                            // column's floor.
                            int floor = Math.max(ground[c], fluid[c]);
                            // Threshold example: a template 40 high may hang up to max(12, 20) =
                            // 20 blocks.
                            boolean hangs = kind.anchor != 2 && floor != Integer.MIN_VALUE
                                    && hang(template, first, template.end(dx, dz), base, floor)
                                    > Math.max(MAX_HANG, template.height / 2);
                            // Ties lose, so the earlier choice stays.
                            if (hangs || top <= bestTop) {
                                continue;
                            }
                            best = template;
                            bestFirst = first;
                            bestBase = base;
                            bestTop = top;
                            bestDx = dx;
                            bestDz = dz;
                            // Cover is redrawn on this column's ground only when it agrees with the
                            // origin column on being wet or dry.
                            bestRebase = kind.anchor == 0
                                    && ground[c] != Integer.MIN_VALUE
                                    && wet(ground[c], fluid[c]) == wet(ground[ac], fluid[ac]);
                        }
                    }
                }

                if (best == null) {
                    continue;
                }
                if (builder == null) {
                    builder = TileBuilder.borrow();
                    builder.copyFrom(tile);
                }
                // Stretching to close gaps only happens when a cell is wider than one block.
                merge(builder, tile, cx, cz, best, bestFirst, best.end(bestDx, bestDz), bestBase,
                        biome[c], snow[c], pieces, ground[c], fluid[c], bestRebase, step > 1);
            }
        }
        return builder == null ? tile
                : builder.build(tile.level, tile.tx, tile.tz, tile.realMask, tile.complete);
    }

    private static boolean wet(int ground, int fluid) {
        return fluid != Integer.MIN_VALUE && fluid > ground;
    }

    /** A thin loose run lying at or just above the template base. */
    private static boolean cover(long run) {
        return FeatureTemplate.bottom(run) <= COVER_LEVEL
                && FeatureTemplate.top(run) - FeatureTemplate.bottom(run) <= COVER_HEIGHT
                && loose(FeatureTemplate.state(run));
    }

    /**
     * A state is loose when it holds no fluid, has no collision shape and is not a full block.
     * Answers are cached per state id.
     */
    static boolean loose(int stateId) {
        byte[] cache = looseCache;
        // A zero entry, or an id past the end of the array, has not been computed yet.
        if (stateId < cache.length && cache[stateId] != 0) {
            return cache[stateId] == 2;
        }
        BlockState state = Block.stateById(stateId);
        boolean loose = state.getFluidState().isEmpty()
                && state.getCollisionShape(EmptyBlockGetter.INSTANCE,
                BlockPos.ZERO).isEmpty()
                && !Block.isShapeFullBlock(
                state.getShape(EmptyBlockGetter.INSTANCE,
                        BlockPos.ZERO));
        remember(stateId, loose);
        return loose;
    }

    // 0 = unknown, 1 = not loose, 2 = loose
    private static volatile byte[] looseCache = new byte[0];

    private static void remember(int stateId, boolean loose) {
        byte[] cache = looseCache;
        // The array only grows, and the length is checked again under the lock so two threads do
        // not both grow it.
        if (stateId >= cache.length) {
            synchronized (FeatureStamper.class) {
                cache = looseCache;
                if (stateId >= cache.length) {
                    // Grows to at least twice the old length, or up to stateId when that is
                    // larger.
                    cache = Arrays.copyOf(cache, Math.max(stateId + 1, cache.length * 2));
                    looseCache = cache;
                }
            }
        }
        cache[stateId] = (byte) (loose ? 2 : 1);
    }

    /**
     * How far the lowest non-cover run at or above the floor sits above it; 0 when there is none.
     */
    private static int hang(FeatureTemplate template, int first, int end, int base, int floor) {
        int lowest = Integer.MAX_VALUE;
        // Runs below the floor are ignored; only the lowest run at or above it counts.
        for (int i = first; i < end; i++) {
            if (cover(template.run(i))) {
                continue;
            }
            int bottom = base + FeatureTemplate.bottom(template.run(i));
            if (bottom >= floor) {
                lowest = Math.min(lowest, bottom);
            }
        }
        return lowest == Integer.MAX_VALUE ? 0 : lowest - floor;
    }

    private void merge(TileBuilder builder, LodTile tile, int cx, int cz, FeatureTemplate template,
                       int first, int end, int base, int biome, boolean snow,
                       LongArrayList pieces, int ground, int fluid, boolean rebase, boolean fill) {
        // One slot more than the template runs, for the redrawn cover run added after the loop.
        int capacity = end - first + 1;
        int[] tops = new int[capacity];
        int[] bottoms = new int[capacity];
        int[] states = new int[capacity];
        int runs = 0;
        // Cover runs are left out; with rebase the first one is redrawn on this column's ground.
        int coverState = -1;
        int coverHeight = 0;
        for (int i = first; i < end; i++) {
            long run = template.run(i);
            if (cover(run)) {
                // Only the first cover run is redrawn; later ones are dropped.
                if (rebase && coverState < 0) {
                    coverState = FeatureTemplate.state(run);
                    coverHeight = FeatureTemplate.top(run) - FeatureTemplate.bottom(run);
                }
                continue;
            }
            int top = base + FeatureTemplate.top(run);
            // Runs buried in the ground are dropped.
            if (ground != Integer.MIN_VALUE && top <= ground) {
                continue;
            }
            int bottom = base + FeatureTemplate.bottom(run);
            // Loose runs reaching into the ground are cut at its surface.
            if (ground != Integer.MIN_VALUE && bottom < ground && loose(FeatureTemplate.state(run))) {
                bottom = ground;
            }

            tops[runs] = top;
            bottoms[runs] = bottom;
            states[runs] = FeatureTemplate.state(run);
            runs++;
        }

        // Set only with rebase, which requires this column to have ground.
        int coverTop = coverState < 0 ? Integer.MIN_VALUE : ground + coverHeight;
        // On coarse levels solid runs are stretched down to close gaps below them.
        if (fill && runs > 0) {
            // Runs are ordered top to bottom, so a solid run's bottom is lowered to the next run's
            // top: a run 10..8 above a run topping at 5 becomes 10..5.
            for (int i = 0; i + 1 < runs; i++) {
                if (!loose(states[i])) {
                    bottoms[i] = Math.min(bottoms[i], tops[i + 1]);
                }
            }
            // The lowest solid run reaches down to the cover top when there is one, otherwise to
            // the higher of ground and fluid.
            int floor = coverState >= 0 ? coverTop : Math.max(ground, fluid);
            if (floor != Integer.MIN_VALUE && !loose(states[runs - 1])) {
                bottoms[runs - 1] = Math.min(bottoms[runs - 1], floor);
            }
        }

        // The cover goes in only when no kept run reaches below its top.
        if (coverState >= 0 && (runs == 0 || bottoms[runs - 1] >= coverTop)) {
            tops[runs] = coverTop;
            bottoms[runs] = ground;
            states[runs] = coverState;
            runs++;
        }
        if (runs == 0) {
            return;
        }

        pieces.clear();
        int from = tile.first(cx, cz);
        int count = tile.count(cx, cz);
        for (int i = 0; i < runs; i++) {
            // Sky light is read from the unchanged column, one block below the piece top.
            pieces.add(Span.pack(tops[i], bottoms[i], states[i], biome, skyAt(tile, from, count, tops[i] - 1),
                    Block.stateById(states[i]).getLightEmission()));
        }
        // The column's own spans keep only the parts the template runs do not cover.
        for (int s = snow ? 1 : 0; s < count; s++) {
            long span = tile.spans[from + s];
            int top = Span.top(span);
            int bottom = Span.bottom(span);
            // Each overlapping run splits the span: the part above the run is kept and the rest
            // continues below it.
            for (int i = 0; i < runs && top > bottom; i++) {
                if (bottoms[i] >= top || tops[i] <= bottom) {
                    continue;
                }

                if (tops[i] < top) {
                    pieces.add(Span.withBottom(Span.withTop(span, top), tops[i]));
                }
                top = Math.min(top, bottoms[i]);
            }
            if (top > bottom) {
                pieces.add(Span.withTop(span, top));
            }
        }

        // Pieces are sorted by top and added highest first.
        long[] order = new long[pieces.size()];
        for (int i = 0; i < order.length; i++) {
            // The +4096 keeps tops down to -4096 non-negative in the key; the low bits hold the
            // piece index.
            order[i] = ((long) (Span.top(pieces.getLong(i)) + 4096) << 32) | i;
        }
        Arrays.sort(order);
        builder.begin();
        // The snow layer goes back on the highest piece when that piece can hold snow.
        if (order.length > 0 && snow) {
            long highest = pieces.getLong((int) order[order.length - 1]);
            BlockState state = Block.stateById(Span.state(highest));
            if (state.getFluidState().isEmpty() && NoiseTerrain.holdsSnow(state)) {
                // A one-block snow layer with full sky light and no emitted light.
                builder.add(Span.pack(Span.top(highest) + 1, Span.top(highest), SNOW,
                        biome, 15, 0));
            }
        }

        for (int i = order.length - 1; i >= 0; i--) {
            long span = pieces.getLong((int) order[i]);
            // Pieces with no height are skipped.
            if (Span.top(span) > Span.bottom(span)) {
                builder.add(span);
            }
        }
        builder.end(cx, cz);
    }

    /** Sky light at height y in the column: full outside the spans, reduced by depth inside fluid. */
    private static int skyAt(LodTile tile, int from, int count, int y) {
        for (int i = 0; i < count; i++) {
            long span = tile.spans[from + i];
            // Spans are read top to bottom, so a span ending at or below y means y is open sky.
            if (Span.top(span) <= y) {
                return 15;
            }
            if (Span.bottom(span) <= y) {
                // Inside fluid the light drops one per block below the span top: sky 15, top 64
                // and y 60 give 12.
                return Block.stateById(Span.state(span))
                        .getFluidState().isEmpty() ? 15
                        : Math.max(0, Span.sky(span) - (Span.top(span) - 1 - y));
            }
        }
        return 15;
    }

    private static int clamp(int cell) {
        // Keeps a cell index inside the ring, -1..64.
        return Math.max(-1, Math.min(64, cell));
    }

    // Rotates an offset by the given number of quarter turns.
    private static int rotateX(int rotation, int x, int z) {
        // A quarter turn maps (x, z) to (-z, x): (3, 1) becomes (-1, 3).
        return switch (rotation) {
            case 1 -> -z;
            case 2 -> -x;
            case 3 -> z;
            default -> x;
        };
    }

    private static int rotateZ(int rotation, int x, int z) {
        return switch (rotation) {
            case 1 -> x;
            case 2 -> -z;
            case 3 -> -x;
            default -> z;
        };
    }

    /**
     * Spreads every input bit over the whole output, so neighbouring grid cells get unrelated
     * hashes.
     */
    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * -4658895280553007687L;
        z = (z ^ (z >>> 27)) * -7723592293110705685L;
        return z ^ (z >>> 31);
    }
}
