package net.calnolor.farlands.client;

import static org.lwjgl.system.MemoryUtil.memAddress;
import static org.lwjgl.system.MemoryUtil.memAddress0;
import static org.lwjgl.system.MemoryUtil.memAlloc;
import static org.lwjgl.system.MemoryUtil.memCopy;
import static org.lwjgl.system.MemoryUtil.memFree;

import it.unimi.dsi.fastutil.ints.IntArrays;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.Registry;
import net.minecraft.world.level.biome.Biome;
import net.calnolor.farlands.client.BlockLooks.Look;
import net.calnolor.farlands.lod.LodTile;
import net.calnolor.farlands.lod.Span;

import org.jspecify.annotations.Nullable;

/** Turns the column spans of an LOD tile into packed quad buffers for the terrain renderer. */
public final class LodMesher {
    /** Bytes per packed quad in the default format, four ints. */
    public static final int QUAD_BYTES = 16;
    /** Bytes per quad in the shader format, four 16 byte vertices. */
    public static final int SHADER_QUAD_BYTES = 64;
    /** Bytes per packed water quad. */
    public static final int WATER_QUAD_BYTES = 16;
    /** Bytes per vanilla water quad, four 28 byte vertices. */
    public static final int VANILLA_WATER_QUAD_BYTES = 112;
    /** Ints per water patch: x, z, first quad, quad count and the height of its first quad in blocks. */
    public static final int WATER_PATCH_INTS = 5;
    /** Water brightness per face. */
    private static final float[] WATER_SHADE = {0.5F, 1.0F, 0.8F, 0.8F, 0.6F, 0.6F};
    private static final int LAVA_MATERIAL = 6;
    private static final int DOWN = 0;
    private static final int UP = 1;
    private static final int NORTH = 2; // -z
    private static final int SOUTH = 3; // +z
    private static final int WEST = 4;  // -x
    private static final int EAST = 5;  // +x
    private static final int[] DX = {0, 0, 0, 0, -1, 1};
    private static final int[] DZ = {0, 0, -1, 1, 0, 0};

    private static final int FLAG_CUTOUT = 1;
    private static final int FLAG_FLUID = 2;
    private static final int FLAG_PLANT = 4;
    private static final int SEGMENT_SHIFT = 4; // plant segment count, packed as 3 bits
    private static final int FACE_CROSS_A = 6;
    private static final int FACE_CROSS_B = 7;
    private static final int MIRRORED = 8;
    private static final int CELLS = 64 * 64;

    /** Solid quads are grouped by face into these draw buckets. */
    public static final int BUCKETS = 7;
    public static final int[] BUCKET_FACES = {NORTH, WEST, UP, FACE_CROSS_A, EAST, SOUTH, DOWN};
    /**
     * This is the inverse of BUCKET_FACES: BUCKET_FACES[BUCKET_OF[f]] == f for faces 0 to 6.
     */
    private static final int[] BUCKET_OF = {6, 2, 0, 5, 1, 4, 3, 3}; // bucket per face, cross B shares A's

    /** A tile splits into 16 sub tiles of 16 by 16 columns, each with a low and a high part split at its
     *  canopy cut, the part bounds ride along in subBounds. */
    public static final int SUBS = 16;
    /**
     * A part p below SUBS is the low part of sub p, p + SUBS its high part.
     */
    public static final int PARTS = 2 * SUBS;
    /** Part mask selecting every part. */
    public static final int ALL_PARTS = -1;
    /** One group per bucket and part. */
    public static final int GROUPS = (BUCKETS - 1) * SUBS * 2 + 2 * SUBS;
    /** Bytes per quad, and per dictionary entry, in the compact format. */
    public static final int COMPACT_BYTES = 8;
    /** Height span, in 1/16 blocks, the compact format cannot reach. */
    private static final int COMPACT_Y_RANGE = 8192;
    /**
     * The compact id needs 15 bits, split across the packed words.
     */
    private static final int COMPACT_MATERIALS = 1 << 15;

    private final BlockLooks looks;
    private final SpriteTable sprites;
    private final Quads solid = new Quads();
    private final Quads fluid = new Quads();
    /** Water quads in build order, with the patch each one belongs to. */
    private ByteBuffer water = memAlloc(16384);
    private int[] waterPatch = new int[1024];
    private int waterCount;
    private boolean waterLayer, vanillaWater;
    private final @Nullable AtomicBoolean vanillaWaterFlag;
    private int patchCells = 64;
    /** Reused uv rectangles and corner values, filled before emitting a face. */
    private final float[] tiledRect = new float[4];
    private final float[] waterRect = new float[4];
    private final int[] lights = new int[4];
    private final long[] solidTops = new long[CELLS];
    private final long[] fluidTops = new long[CELLS];
    private final boolean[] used = new boolean[CELLS];
    /**
     * Corner scratch filled by face and rect and read by waterFace and vanillaWaterFace, so it
     * must be filled before each call.
     */
    private final int[] xs = new int[4], ys = new int[4], zs = new int[4];
    private Format format = Format.FARLANDS;
    private int slot; // texture array layer
    private int scale;
    private Registry<Biome> biomes;

    /** Cached tint grids per (state, tint index, fluid) key, cleared when the tile changes. */
    private static final int TINT_GRIDS = 6;
    private final long[] tintKeys = new long[TINT_GRIDS];
    private final int[] tintGen = new int[TINT_GRIDS];
    private final int[][] tintGrid = new int[TINT_GRIDS][66 * 66];
    private final int[][] tintStamp = new int[TINT_GRIDS][66 * 66];
    private int tintCounter, tintNext;
    private @Nullable LodTile tintTile;

    private final @Nullable AtomicBoolean compactFlag;

    /** The lowest block that still gets a bottom face, and the lowest emitted face in 1/16 blocks. */
    private int floor = 2047, lowest16 = Integer.MAX_VALUE;

    /** Ints per sub tile in the occluder table: a band without leaves, a band with leaves and a real
     *  data flag. */
    public static final int OCCLUDER_INTS = 5;
    private long[] wallKeys = new long[0], wallExtra = new long[0];
    private int[] wallOrder = new int[0], wallSorted = new int[0];
    private boolean[] wallRemoved = new boolean[0];
    /** Group of each solid quad, reused between builds. */
    private int[] bucketKeys = new int[0];
    /** Compact material dictionary, key to id, with the keys in first use order. */
    private final Long2IntOpenHashMap compactMaterialIds = newMaterialIds();
    private final LongArrayList compactOrder = new LongArrayList();
    private int[] compactIndex = new int[0];
    /** Per patch quad counts, write positions and index in the patch table. */
    private final int[] waterCounts = new int[CELLS], waterStarts = new int[CELLS], waterFirst = new int[CELLS];

    private int[] band = new int[SUBS], column = new int[SUBS], merged = new int[SUBS];
    private int compactMaterials, compactBase;

    public LodMesher(BlockLooks looks, SpriteTable sprites) {
        this(looks, sprites, null, null);
    }

    public LodMesher(BlockLooks looks, SpriteTable sprites, @Nullable AtomicBoolean compact) {
        this(looks, sprites, compact, null);
    }

    public LodMesher(
        BlockLooks looks, SpriteTable sprites, @Nullable AtomicBoolean compact, @Nullable AtomicBoolean vanillaWater
    ) {
        this.looks = looks;
        this.sprites = sprites;
        this.compactFlag = compact;
        this.vanillaWaterFlag = vanillaWater;
    }

    public boolean vanillaWater() {
        return vanillaWater;
    }

    public Mesh build(LodTile tile, int slot, Registry<Biome> biomes, Format format, boolean easyNoise) {
        return build(tile, slot, biomes, format, easyNoise, compactFlag != null && compactFlag.get(), 2047);
    }

    public Mesh build(LodTile tile, int slot, Registry<Biome> biomes, Format format, boolean easyNoise, int fillLimit) {
        return build(tile, slot, biomes, format, easyNoise, compactFlag != null && compactFlag.get(), fillLimit);
    }

    /** The lowest emitted face in blocks, Integer.MAX_VALUE when there is none. */
    public int lowest() {
        // floorDiv rounds toward negative infinity: -1/16 block gives -1.
        return lowest16 == Integer.MAX_VALUE ? Integer.MAX_VALUE : Math.floorDiv(lowest16, 16);
    }

    public Mesh build(LodTile tile, int slot, Registry<Biome> biomes, Format format, boolean easyNoise, boolean compact) {
        return build(tile, slot, biomes, format, easyNoise, compact, 2047);
    }

    public Mesh build(LodTile tile, int slot, Registry<Biome> biomes, Format format, boolean easyNoise, boolean compact, int fillLimit) {
        floor = fillLimit;
        lowest16 = Integer.MAX_VALUE;
        solid.reset();
        fluid.reset();
        water.clear();
        waterCount = 0;
        waterLayer = easyNoise && format == Format.FARLANDS;
        // The flags are read once per build, so one build never mixes water formats.
        vanillaWater = waterLayer && vanillaWaterFlag != null && vanillaWaterFlag.get();
        this.format = format;
        this.slot = slot;
        this.biomes = biomes;
        scale = 1 << tile.level;
        // Up to scale 16 a patch covers 16 blocks: 16 cells at scale 1, 2 at scale 8. Beyond that
        // it is 4 cells, which is 128 blocks at scale 32.
        patchCells = scale <= 16 ? 16 / scale : 4;
        // How far walls at the tile edge reach below the neighbour top.
        int skirt = Math.max(2, scale * 2);

        Arrays.fill(solidTops, Long.MIN_VALUE);
        Arrays.fill(fluidTops, Long.MIN_VALUE);
        for (int z = 0; z < 64; z++) {
            for (int x = 0; x < 64; x++) {
                column(tile, x, z, skirt);
            }
        }
        // Tops merge first and come out as wide UP quads. mergeWalls only looks at one cell side
        // faces, so it never touches them.
        mergeTops(solidTops, solid, 64);
        if (!shader()) {
            mergeWalls();
        }
        // Fluid quads added from here on are merged fluid tops; their count becomes surfaceQuads.
        // In the water layer they go to the water buffer instead, so the count stays 0.
        int bandBase = fluid.count;
        // Within the water layer fluid tops may not cross a patch border. waterFace files each
        // rectangle under the patch of its first cell.
        mergeTops(fluidTops, fluid, waterLayer ? patchCells : 64);

        int total = solid.count + fluid.count;
        // At least one quad is reserved so the allocation never has size zero.
        ByteBuffer out = memAlloc(Math.max(total, 1) * (shader() ? SHADER_QUAD_BYTES : QUAD_BYTES));
        int[] buckets = new int[BUCKETS];
        int[] groups = new int[GROUPS];
        int[] bounds = new int[SUBS * 4];
        // The shader format keeps the build order, the default format is sorted into groups. Fluid follows.
        if (shader()) {
            solid.buffer.flip();
            out.put(solid.buffer);
        } else {
            bucketSolid(out, buckets, groups, bounds, cuts(tile));
        }
        fluid.buffer.flip();
        out.put(fluid.buffer);
        out.flip();
        // patchTotal and sortWater run only when water quads exist. An empty tile gets no water
        // buffer and an empty patch table.
        int patches = waterCount == 0 ? 0 : patchTotal();
        int[] patchBounds = new int[patches * WATER_PATCH_INTS];
        ByteBuffer waterBuffer = waterCount == 0 ? null : sortWater(patchBounds);
        // Tiles without fluid quads may pack into the compact format.
        if (compact && !shader() && fluid.count == 0 && total > 0) {
            // Only the default format qualifies here, with 16 byte quads and no fluid part after
            // the solid ones. On null the default buffer is kept.
            ByteBuffer compaction = compact(out, total);
            if (compaction != null) {
                int materials = compactMaterials;
                int base = compactBase;
                // The compact copy replaces the default buffer, so the default one is freed here
                // and only the copy goes into the mesh.
                memFree(out);
                return new Mesh(compaction, total, 0, 0, format, waterBuffer, waterCount, patchBounds, buckets, groups, bounds, materials, base, occluders(tile));
            }
        }
        // Occluders are only computed for the default format; the shader format gets an empty
        // table.
        return new Mesh(out, total, fluid.count, fluid.count - bandBase, format, waterBuffer, waterCount, patchBounds, buckets, groups, bounds, 0, 0, shader() ? new int[0] : occluders(tile));
    }

    private static Long2IntOpenHashMap newMaterialIds() {
        Long2IntOpenHashMap map = new Long2IntOpenHashMap();
        map.defaultReturnValue(-1);
        return map;
    }

    /** Column groups of 4 by 4 per sub tile, each with a band pair after the per sub entries. */
    public static final int GROUPS_PER_SUB = 16;
    /**
     * Per sub entries fill the first 16 * 5 = 80 ints, then come 2 ints per column group, for 16 *
     * 37 = 592 in total.
     */
    public static final int GROUP_BASE = SUBS * 5;
    /** 16 subs times the 37 occluder ints each. */
    public static final int OCCLUDER_TOTAL = SUBS * (5 + GROUPS_PER_SUB * 2);

    /** Per sub tile the solid band shared by all its columns, without and with leaves, and whether its
     *  area holds real data, then a band with leaves per column group. */
    private int[] occluders(LodTile tile) {
        int[] out = new int[OCCLUDER_TOTAL];
        for (int sub = 0; sub < SUBS; sub++) {
            int startX = (sub & 3) * 16, startZ = (sub >> 2) * 16;
            subBand(tile, startX, startZ, 16, false, out, sub * OCCLUDER_INTS);
            subBand(tile, startX, startZ, 16, true, out, sub * OCCLUDER_INTS + 2);
            for (int group = 0; group < GROUPS_PER_SUB; group++) {
                int gx = startX + (group & 3) * 4;
                int gz = startZ + (group >> 2) * 4;
                subBand(tile, gx, gz, 4, true, out, GROUP_BASE + (sub * GROUPS_PER_SUB + group) * 2);
            }
            // The four 8 by 8 column cells of this sub tile in the real data mask.
            long realRows = (3L << ((startZ / 8) * 8 + startX / 8))
                | (3L << ((startZ / 8 + 1) * 8 + startX / 8));
            // For sub 6, starting at column 32, 16, the cells are mask bits 20, 21, 28 and 29. The
            // flag is 1 only when all four are set.
            out[sub * OCCLUDER_INTS + 4] = (tile.realMask & realRows) == realRows ? 1 : 0;
        }
        return out;
    }

    private void subBand(LodTile tile, int x0, int z0, int width, boolean leaves, int[] out, int at) {
        // -1 means no column is seen yet. The loops stop at 0 because an intersection can only
        // shrink.
        int bands = -1;
        for (int z = z0; z < z0 + width && bands != 0; z++) {
            for (int x = x0; x < x0 + width && bands != 0; x++) {
                int runs = solidRuns(tile, x, z, leaves);
                if (bands < 0) {
                    if (band.length < runs * 2) {
                        band = new int[runs * 2];
                    }
                    System.arraycopy(column, 0, band, 0, runs * 2);
                    bands = runs;
                } else {
                    bands = intersect(bands, runs);
                }
            }
        }
        // Keep the highest shared band, an empty result leaves lo above hi.
        int lo = 1, hi = 0;
        for (int i = 0; i < bands; i++) {
            // The first band is taken whatever its height, later ones only when their top is
            // higher.
            if (band[i * 2 + 1] > hi || lo > hi) {
                lo = band[i * 2];
                hi = band[i * 2 + 1];
            }
        }
        out[at] = lo;
        out[at + 1] = hi;
    }

    /** The opaque runs of one column into `column` as bottom, top pairs, touching spans joined. Cutouts
     *  count only when asked, thin single block spans never. */
    private int solidRuns(LodTile tile, int x, int z, boolean cutoutsToo) {
        int from = tile.first(x, z), count = tile.count(x, z), runs = 0;
        for (int i = 0; i < count; i++) {
            long span = tile.spans[from + i];
            int top = Span.top(span), bottom = Span.bottom(span);
            Look occupant = occupant(span);
            if (occupant.plant() || occupant.fluid() || occupant.translucent()
                || occupant.cutout() && !cutoutsToo) {
                continue;
            }
            if (occupant.height() < 16 && top - bottom == 1) {
                continue;
            }
            // Spans come top first, so a span whose top meets the previous run's bottom extends
            // that run downward.
            if (runs > 0 && column[runs * 2 - 2] == top) {
                column[runs * 2 - 2] = bottom;
            } else {
                if (runs * 2 + 2 > column.length) {
                    column = Arrays.copyOf(column, column.length * 2);
                }
                column[runs * 2] = bottom;
                column[runs * 2 + 1] = top;
                runs++;
            }
        }
        return runs;
    }

    private int intersect(int bands, int runs) {
        // Intersecting two sets of disjoint intervals yields fewer than bands + runs pieces, so
        // this size always holds the result.
        if (merged.length < (bands + runs) * 2) {
            merged = new int[(bands + runs) * 2];
        }
        int n = 0;
        for (int i = 0; i < bands; i++) {
            int lo = band[i * 2], hi = band[i * 2 + 1];
            for (int j = 0; j < runs; j++) {
                int a = Math.max(lo, column[j * 2]);
                int b = Math.min(hi, column[j * 2 + 1]);
                if (a < b) {
                    merged[n * 2] = a;
                    merged[n * 2 + 1] = b;
                    n++;
                }
            }
        }
        if (band.length < n * 2) {
            band = new int[n * 2];
        }
        System.arraycopy(merged, 0, band, 0, n * 2);
        return n;
    }

    /** Sorts the solid quads into groups by bucket and part, counting both and recording each part's
     *  bounds. A quad belongs to the high part of its sub tile when it reaches above the sub's cut. */
    private void bucketSolid(ByteBuffer out, int[] counts, int[] groups, int[] bounds, int[] cuts) {
        ByteBuffer source = solid.buffer;
        int quads = solid.count;
        int[] qminX = new int[PARTS], qmaxX = new int[PARTS], qminZ = new int[PARTS], qmaxZ = new int[PARTS], qminY = new int[PARTS], qmaxY = new int[PARTS];
        Arrays.fill(qminX, Integer.MAX_VALUE);
        Arrays.fill(qminZ, Integer.MAX_VALUE);
        Arrays.fill(qminY, Integer.MAX_VALUE);
        Arrays.fill(qmaxX, Integer.MIN_VALUE);
        Arrays.fill(qmaxZ, Integer.MIN_VALUE);
        Arrays.fill(qmaxY, Integer.MIN_VALUE);
        if (bucketKeys.length < quads) {
            bucketKeys = new int[Math.max(quads, bucketKeys.length * 2)];
        }
        int[] keys = bucketKeys;
        for (int q = 0; q < quads; q++) {
            int word0 = source.getInt(q * QUAD_BYTES);
            int yr = source.getInt(q * QUAD_BYTES + 8);
            int face = (word0 >>> 24) & 7;
            int qx = word0 & 63;
            int qz = (word0 >>> 6) & 63;
            // 16 by 16 columns per sub tile, row major. For example, x 37 and z 20 give sub 6,
            // part 6 or 22, and an UP quad there goes to group 2 * 32 + 6 = 70 or 86.
            int sub = (qz >> 4) * 4 + (qx >> 4);
            // Up and down faces store one height only, the high half holds other data.
            int lo = yr & 0xFFFF, hi = face < 2 ? lo : yr >>> 16;
            // With a cut of Integer.MIN_VALUE every quad counts as high. The quad's highest edge
            // decides, so a wall that crosses the cut is high.
            int half = Math.max(lo, hi) <= cuts[sub] ? 0 : 1;
            int part = sub + half * SUBS;
            qminX[part] = Math.min(qminX[part], qx);
            qmaxX[part] = Math.max(qmaxX[part], qx + ((word0 >>> 12) & 63) + 1);
            qminZ[part] = Math.min(qminZ[part], qz);
            qmaxZ[part] = Math.max(qmaxZ[part], qz + ((word0 >>> 18) & 63) + 1);
            qminY[part] = Math.min(qminY[part], Math.min(lo, hi));
            qmaxY[part] = Math.max(qmaxY[part], Math.max(lo, hi));
            // Groups run bucket major, 32 parts per bucket, so the 7 * 32 = 224 groups match
            // GROUPS.
            int group = BUCKET_OF[face] * PARTS + part;
            keys[q] = group;
            groups[group]++;
            counts[BUCKET_OF[face]]++;
        }
        for (int part = 0; part < PARTS; part++) {
            if (qminX[part] != Integer.MAX_VALUE) {
                // Bounds are in cells, max exclusive; a max of 64 still fits its 8 bits. Parts
                // without quads keep zeros.
                bounds[part * 2] = qminX[part] | (qmaxX[part] << 8) | (qminZ[part] << 16) | (qmaxZ[part] << 24);
                bounds[part * 2 + 1] = qminY[part] | (qmaxY[part] << 16);
            }
        }
        int[] starts = new int[GROUPS];
        // Prefix sums give each group its first slot. The copy below is a stable counting sort, so
        // quads keep build order inside a group.
        for (int i = 1; i < GROUPS; i++) {
            starts[i] = starts[i - 1] + groups[i - 1];
        }
        long from = memAddress0(source);
        long to = memAddress(out);
        for (int q = 0; q < quads; q++) {
            memCopy(from + (long) q * QUAD_BYTES, to + (long) starts[keys[q]]++ * QUAD_BYTES, QUAD_BYTES);
        }
        // memCopy writes by address and leaves the buffer position alone, so the fluid quads put
        // after this would overwrite the solid quads without this advance.
        out.position(out.position() + quads * QUAD_BYTES);
    }

    /** The cut of each sub tile in biased 1/16 blocks, the 20th percentile of the column canopy bottoms,
     *  or Integer.MIN_VALUE with fewer than 64 canopy columns. */
    private int[] cuts(LodTile tile) {
        int[] out = new int[SUBS];
        int[] table = new int[GROUPS_PER_SUB * GROUPS_PER_SUB];
        for (int sub = 0; sub < SUBS; sub++) {
            int startX = (sub & 3) * 16, startZ = (sub >> 2) * 16;
            int n = 0;
            for (int z = startZ; z < startZ + 16; z++) {
                for (int x = startX; x < startX + 16; x++) {
                    int bottom = canopyBottom(tile, x, z);
                    if (bottom != Integer.MIN_VALUE) {
                        table[n++] = bottom;
                    }
                }
            }
            // At least a quarter of the 256 columns must have a canopy. Otherwise every quad of
            // the sub tile lands in its high part.
            if (n < 64) {
                out[sub] = Integer.MIN_VALUE;
                continue;
            }
            Arrays.sort(table, 0, n);
            // The 20th percentile bottom is moved into the same +32768 bias as packed quad
            // heights: bottom 70 gives (70 + 2048) * 16 = 33888 = 70 * 16 + 32768, so bucketSolid
            // compares like with like.
            out[sub] = (table[n / 5] + 2048) * 16;
        }
        return out;
    }

    /** The bottom of the topmost canopy in a column, plants are skipped. Anything else ends the walk,
     *  and a gap of more than two blocks below the canopy ends it too. */
    private int canopyBottom(LodTile tile, int x, int z) {
        int from = tile.first(x, z), count = tile.count(x, z);
        int canopy = Integer.MIN_VALUE;
        for (int i = 0; i < count; i++) {
            long span = tile.spans[from + i];
            Look occupant = occupant(span);
            if (occupant.cutout() && !occupant.plant() && !occupant.fluid() && occupant.height() >= 16) {
                // Spans come top first. A second canopy more than two blocks below the current
                // bottom ends the walk, so the upper canopy's bottom is kept.
                if (canopy != Integer.MIN_VALUE && Span.top(span) < canopy - 2) {
                    return canopy;
                }
                canopy = Span.bottom(span);
            } else if (!occupant.plant() || occupant.fluid()) {
                // Any other block or fluid, including the water of a waterlogged plant, ends the
                // walk.
                return canopy;
            }
        }
        return canopy;
    }

    /** Joins one cell side wall quads that continue each other along their plane and share face, look,
     *  light and heights, up to limit cells. */
    private void mergeWalls() {
        ByteBuffer buffer = solid.buffer;
        int quads = solid.count;
        // A run joins at most limit walls: 16 at scale 1, 4 at scale 16. At scale 64 the limit is
        // 1, and nothing merges.
        int limit = Math.max(1, Math.min(SUBS, 64 / scale));
        if (limit < 2 || quads < 2) {
            return;
        }
        if (wallKeys.length < quads) {
            int size = Math.max(quads, wallKeys.length * 2);
            wallKeys = new long[size];
            wallExtra = new long[size];
            wallOrder = new int[size];
            wallSorted = new int[size];
            wallRemoved = new boolean[size];
        }
        long[] keys = wallKeys;
        long[] extra = wallExtra;
        int[] order = wallOrder;
        int walls = 0;
        for (int q = 0; q < quads; q++) {
            int word0 = buffer.getInt(q * QUAD_BYTES);
            int side = (word0 >>> 24) & 7;
            // Only north, south, west and east faces with both size fields zero, that is single
            // cell walls, take part.
            if (side < NORTH || side > EAST || ((word0 >>> 12) & 0xFFF) != 0) {
                continue;
            }
            boolean alongX = side == NORTH || side == SOUTH;
            int plane = alongX ? (word0 >>> 6) & 63 : word0 & 63;
            int along = alongX ? word0 & 63 : (word0 >>> 6) & 63;
            // Face, plane, low light and the last word above the position along the plane.
            keys[q] = (long) side << 60 | (long) plane << 54 | (long) (word0 >>> 28) << 50
                | (buffer.getInt(q * QUAD_BYTES + 12) & 0xFFFFFFFFL) << 6 | along;
            // Tint, light and both heights must match exactly for two walls to merge.
            extra[q] = (long) buffer.getInt(q * QUAD_BYTES + 4) << 32
                | buffer.getInt(q * QUAD_BYTES + 8) & 0xFFFFFFFFL;
            order[walls++] = q;
        }
        if (walls < 2) {
            return;
        }
        int[] sorted = order;
        // fastutil's mergeSort with a support array expects that array to hold the same entries as
        // the sorted range. The sort is stable.
        System.arraycopy(order, 0, wallSorted, 0, walls);
        IntArrays.mergeSort(sorted, 0, walls, (a, b) -> {
            long ka = keys[a] & ~63, kb = keys[b] & ~63;
            if (ka != kb) {
                return Long.compare(ka, kb);
            }
            return extra[a] != extra[b] ? Long.compare(extra[a], extra[b])
                : Long.compare(keys[a] & 63, keys[b] & 63);
        }, wallSorted);
        boolean[] removed = wallRemoved;
        Arrays.fill(removed, 0, quads, false);
        for (int i = 0; i < walls;) {
            int first = sorted[i];
            long group = keys[first] & ~63;
            int length = 1, last = (int) (keys[first] & 63);
            // The sort places equal groups and extras together in along order. A run continues
            // while positions rise by one.
            while (i + length < walls && length < limit) {
                int next = sorted[i + length];
                if ((keys[next] & ~63) != group || extra[next] != extra[first]
                    || (int) (keys[next] & 63) != last + 1) {
                    break;
                }
                last++;
                length++;
            }
            if (length > 1) {
                // The first quad of the run takes its start and length, the rest are dropped.
                int word0 = buffer.getInt(first * QUAD_BYTES);
                int side = (word0 >>> 24) & 7;
                int start = (int) (keys[first] & 63);
                // North and south walls grow along x through the w - 1 field (bits 12 to 17). West
                // and east walls grow along z through the h - 1 field (bits 18 to 23).
                int merged = side == NORTH || side == SOUTH
                    ? word0 & ~63 & ~0x3F000 | start | (length - 1) << 12
                    : word0 & ~(63 << 6) & ~(63 << 18) | start << 6 | (length - 1) << 18;
                buffer.putInt(first * QUAD_BYTES, merged);
                for (int k = 1; k < length; k++) {
                    removed[sorted[i + k]] = true;
                }
            }
            i += length;
        }
        // Compact the kept quads in place.
        int write = 0;
        for (int q = 0; q < quads; q++) {
            if (!removed[q]) {
                if (write != q) {
                    long from = memAddress0(buffer) + (long) q * QUAD_BYTES;
                    memCopy(from, memAddress0(buffer) + (long) write * QUAD_BYTES, QUAD_BYTES);
                }
                write++;
            }
        }
        solid.count = write;
        buffer.position(write * QUAD_BYTES);
    }

    /** Packs the quads into the 8 byte format behind a material dictionary, null when a quad is wider
     *  than one cell across its height, the heights span too far or there are too many materials. */
    private @Nullable ByteBuffer compact(ByteBuffer source, int quads) {
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        for (int q = 0; q < quads; q++) {
            int word0 = source.getInt(q * QUAD_BYTES), yr = source.getInt(q * QUAD_BYTES + 8);
            int s = (word0 >>> 24) & 7;
            int a = yr & 0xFFFF, b = s < NORTH ? a : yr >>> 16;
            min = Math.min(min, Math.min(a, b));
            max = Math.max(max, Math.max(a, b));
            // The compact format reuses the size field across a wall's depth to hold material id
            // bits. That field must be zero: h - 1 for north and south walls, w - 1 for west and
            // east walls. Tops keep both sizes.
            if (s == NORTH || s == SOUTH ? ((word0 >>> 18) & 63) != 0 : s >= NORTH && ((word0 >>> 12) & 63) != 0) {
                return null;
            }
        }
        // Heights are stored relative to min in 13 bits, so the span must stay below 8192.
        if (max - min >= COMPACT_Y_RANGE) {
            return null;
        }
        Long2IntOpenHashMap materials = compactMaterialIds;
        materials.clear();
        if (compactIndex.length < quads) {
            compactIndex = new int[Math.max(quads, compactIndex.length * 2)];
        }
        int[] index = compactIndex;
        // A material is the tint and light word with sprite, flags and low light.
        LongArrayList order = compactOrder;
        order.clear();
        for (int q = 0; q < quads; q++) {
            int word0 = source.getInt(q * QUAD_BYTES), word1 = source.getInt(q * QUAD_BYTES + 4);
            int word3 = source.getInt(q * QUAD_BYTES + 12);
            long key = (long) word1 << 32 | word3 & 0x3FFFL | (word3 >>> 26 & 0xFF) << 14
                | (word0 >>> 28) << 20;
            // A key is the full tint and light word plus sprite, the six flag bits and low sky
            // light. The texture layer is left out because every quad of one build carries the
            // same slot.
            int id = materials.get(key);
            if (id < 0) {
                id = order.size();
                // Ids reach 15 bits. Tops split them 4 + 11, walls 6 + 4 + 6.
                if (id >= COMPACT_MATERIALS) {
                    return null;
                }
                materials.put(key, id);
                order.add(key);
            }
            index[q] = id;
        }
        ByteBuffer out = memAlloc((order.size() + quads) * COMPACT_BYTES);
        // The dictionary comes first, each key as two ints.
        for (int i = 0; i < order.size(); i++) {
            long key = order.getLong(i);
            out.putInt((int) (key >>> 32));
            out.putInt((int) key);
        }
        for (int q = 0; q < quads; q++) {
            int word0 = source.getInt(q * QUAD_BYTES), yr = source.getInt(q * QUAD_BYTES + 8);
            int face = (word0 >>> 24) & 7, id = index[q];
            if (face < NORTH) {
                // Horizontal faces keep both sizes and store the id in the top bits of both words.
                out.putInt(word0 & 0x0FFFFFFF | (id & 15) << 28);
                // The 8 bits above the height keep the corner occlusion written by shadedTop. For
                // example, id 1000 stores 8 in word0 and 62 here.
                out.putInt((yr & 0xFFFF) - min | ((yr >>> 16) & 0xFF) << 13 | ((id >>> 4) & 0x7FF) << 21);
            } else if (face == NORTH || face == SOUTH) {
                // The unused depth size field carries part of the id.
                out.putInt(word0 & 0x0F03FFFF | (id & 63) << 18 | (id >>> 6 & 15) << 28);
                // Both heights are stored relative to min, 13 bits each. For example, id 1000
                // splits into 40, 15 and 0.
                out.putInt((yr & 0xFFFF) - min | ((yr >>> 16) - min) << 13 | (id >>> 10 & 63) << 26);
            } else {
                // The unused width size field carries part of the id.
                out.putInt(word0 & 0x0FFC0FFF | (id & 63) << 12 | (id >>> 6 & 15) << 28);
                out.putInt((yr & 0xFFFF) - min | ((yr >>> 16) - min) << 13 | (id >>> 10 & 63) << 26);
            }
        }
        out.flip();
        compactMaterials = order.size();
        // The renderer adds compactBase back to every height.
        compactBase = min;
        return out;
    }

    /** The number of distinct water patches. */
    private int patchTotal() {
        boolean[] seen = new boolean[CELLS];
        int total = 0;
        for (int q = 0; q < waterCount; q++) {
            if (!seen[waterPatch[q]]) {
                seen[waterPatch[q]] = true;
                total++;
            }
        }
        return total;
    }

    /** Orders the water quads by patch and fills the patch table. */
    private ByteBuffer sortWater(int[] bounds) {
        int cells = CELLS;
        int[] cellCounts = waterCounts;
        int[] cellStarts = waterStarts, patchOrder = waterFirst;
        Arrays.fill(cellCounts, 0);
        for (int q = 0; q < waterCount; q++) {
            cellCounts[waterPatch[q]]++;
        }
        int start = 0, patch = 0;
        for (int cell = 0; cell < cells; cell++) {
            if (cellCounts[cell] == 0) {
                continue;
            }
            cellStarts[cell] = start;
            patchOrder[cell] = patch;
            // The patch table stores the patch origin in cells. Patch indices use a stride of 64
            // whatever patchCells is.
            bounds[patch * WATER_PATCH_INTS] = cell % 64 * patchCells;
            bounds[patch * WATER_PATCH_INTS + 1] = cell / 64 * patchCells;
            bounds[patch * WATER_PATCH_INTS + 2] = start;
            bounds[patch * WATER_PATCH_INTS + 3] = cellCounts[cell];
            start += cellCounts[cell];
            patch++;
        }
        int quadBytes = waterQuadBytes();
        ByteBuffer out = memAlloc(waterCount * quadBytes);
        long from = memAddress0(water), to = memAddress0(out);
        for (int q = 0; q < waterCount; q++) {
            int cell = waterPatch[q];
            int target = cellStarts[cell]++;
            memCopy(from + (long) q * quadBytes, to + (long) target * quadBytes, quadBytes);
            // Only the first quad copied into a patch lands on its start slot, so the patch height
            // comes from that quad. The height is unbiased and rounded to blocks, or read as the
            // float y of a vanilla vertex.
            if (bounds[patchOrder[cell] * WATER_PATCH_INTS + 2] == target) {
                bounds[patchOrder[cell] * WATER_PATCH_INTS + 4] = vanillaWater
                    ? Math.round(water.getFloat(q * quadBytes + 4))
                    : Math.round(((water.getInt(q * quadBytes + 8) & 0xFFFF) - 32768) / 16.0F);
            }
        }
        out.position(0).limit(waterCount * quadBytes);
        return out;
    }

    private int waterQuadBytes() {
        return vanillaWater ? VANILLA_WATER_QUAD_BYTES : WATER_QUAD_BYTES;
    }

    private void waterFace(int cellX, int cellZ, int side, int sprite, int tint) {
        waterFace(cellX, cellZ, side, sprite, tint, false);
    }

    private void waterFace(int cellX, int cellZ, int side, int sprite, int tint, boolean doubleSided) {
        if (vanillaWater) {
            vanillaWaterFace(cellX, cellZ, side, sprite, tint);
            if (doubleSided) {
                // The second copy reverses the x order, which flips its winding.
                swap(xs, 0, 2);
                swap(xs, 1, 3);
                vanillaWaterFace(cellX, cellZ, side, sprite, tint);
                swap(xs, 0, 2);
                swap(xs, 1, 3);
            }
            return;
        }
        // One packed quad is 16 bytes and the buffer starts at 16384 bytes, so doubling always
        // leaves room for the next quad.
        int needed = (waterCount + 1) * WATER_QUAD_BYTES;
        if (water.capacity() < needed) {
            ByteBuffer bigger = memAlloc(water.capacity() * 2);
            water.flip();
            bigger.put(water);
            memFree(water);
            water = bigger;
        }
        if (waterPatch.length <= waterCount) {
            waterPatch = Arrays.copyOf(waterPatch, waterPatch.length * 2);
        }
        float shade = WATER_SHADE[side];
        int red = Math.round(((tint >> 16) & 0xFF) * shade), green = Math.round(((tint >> 8) & 0xFF) * shade), blue = Math.round((tint & 0xFF) * shade);
        boolean top = side == UP || side == DOWN;
        boolean tiled = top && scale <= 16 && sprites.tiled(sprite, tiledRect);

        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        int lowY = Integer.MAX_VALUE, highY = Integer.MIN_VALUE, lowLight = 0, highLight = 0;
        for (int i = 0; i < 4; i++) {
            minX = Math.min(minX, xs[i]);
            maxX = Math.max(maxX, xs[i]);
            minZ = Math.min(minZ, zs[i]);
            maxZ = Math.max(maxZ, zs[i]);
            if (ys[i] < lowY) {
                lowY = ys[i];
                lowLight = lights[i];
            }
            if (ys[i] > highY) {
                highY = ys[i];
                highLight = lights[i];
            }
        }
        int scaleLog = Integer.numberOfTrailingZeros(scale);
        ByteBuffer b = water;
        // Bounds in cells, face and the two sided bit.
        b.putInt(minX / scale | minZ / scale << 7 | maxX / scale << 14 | maxZ / scale << 21
            | side << 28 | (doubleSided ? 0x80000000 : 0));
        // Bits 24 to 26 hold the scale exponent, bit 27 marks a tiled top.
        b.putInt(red << 16 | green << 8 | blue | scaleLog << 24 | (tiled ? 0x08000000 : 0));
        // Lowest and highest corner height in 1/16 blocks, biased by 32768.
        b.putInt((lowY + 32768) & 0xFFFF | ((highY + 32768) & 0xFFFF) << 16);
        // Sprite and the light of the lowest and highest corner.
        b.putInt((sprite & 0x3FFF) | ((lowLight & 0xFF) << 14) | ((highLight & 0xFF) << 22));
        // waterPatch runs parallel to the water quads, entry q belongs to quad q.
        waterPatch[waterCount++] = cellZ / patchCells * 64 + cellX / patchCells;
    }

    private void vanillaWaterFace(int cellX, int cellZ, int side, int sprite, int tint) {
        int needed = (waterCount + 1) * VANILLA_WATER_QUAD_BYTES;
        if (water.capacity() < needed) {
            // A vanilla quad is 112 bytes, so growth also honours the needed size.
            ByteBuffer bigger = memAlloc(Math.max(water.capacity() * 2, needed));
            water.flip();
            bigger.put(water);
            memFree(water);
            water = bigger;
        }
        if (waterPatch.length <= waterCount) {
            waterPatch = Arrays.copyOf(waterPatch, waterPatch.length * 2);
        }
        sprites.rect(sprite, waterRect);
        float shade = WATER_SHADE[side];
        int red = Math.round(((tint >> 16) & 0xFF) * shade);
        int green = Math.round(((tint >> 8) & 0xFF) * shade);
        int blue = Math.round((tint & 0xFF) * shade);
        boolean top = side == UP || side == DOWN;
        boolean tiled = top && scale <= 16 && sprites.tiled(sprite, tiledRect);
        // Up to scale 16 a patch spans 16 blocks, so its block origin is the patch index times 16.
        // Tiled uvs repeat the sprite once per patch.
        int patchX = cellX / patchCells * 16;
        int patchZ = cellZ / patchCells * 16;
        ByteBuffer b = water;
        for (int i = 0; i < 4; i++) {
            boolean lowV = i == 1 || i == 2;
            b.putFloat(xs[i]);
            b.putFloat(ys[i] / 16.0F);
            b.putFloat(zs[i]);
            b.put((byte) red);
            b.put((byte) green);
            b.put((byte) blue);
            b.put((byte) 255);
            if (tiled) {
                b.putFloat(tiledRect[0] + (tiledRect[2] - tiledRect[0]) * (xs[i] - patchX) / 16.0F);
                b.putFloat(tiledRect[1] + (tiledRect[3] - tiledRect[1]) * (zs[i] - patchZ) / 16.0F);
            } else {
                // Corners 0 and 1 take the left u, and corners 1 and 2 take the low-v flag. Side
                // corners go bottom, top, top, bottom.
                b.putFloat(i < 2 ? waterRect[0] : waterRect[2]);
                b.putFloat(top == lowV ? waterRect[3] : waterRect[1]);
            }
            // The block nibble comes first, then sky, each scaled to 0 to 240.
            b.putShort((short) ((lights[i] & 15) * 16));
            b.putShort((short) (((lights[i] >> 4) & 15) * 16));
        }
        waterPatch[waterCount++] = cellZ / patchCells * 64 + cellX / patchCells;
    }

    private static void swap(int[] values, int a, int b) {
        int t = values[a];
        values[a] = values[b];
        values[b] = t;
    }

    /** The grid slot of a tint key, a new key takes the slots in turn. */
    private int tintSlot(long key) {
        for (int i = 0; i < TINT_GRIDS; i++) {
            if (tintKeys[i] == key) {
                return i;
            }
        }
        int slot = tintNext;
        // Slots are reused round robin. A fresh generation makes every stamp left by the slot's
        // previous key miss, without clearing the grids.
        tintNext = (slot + 1) % TINT_GRIDS;
        tintKeys[slot] = key;
        tintGen[slot] = ++tintCounter;
        return slot;
    }

    /** The tint at a column, averaged over its neighbours at the two finest levels, white without a
     *  tint index. */
    private int blended(LodTile tile, int cellX, int cellZ, int state, int spec, boolean water, int biome, int x, int z) {
        if (spec < 0) {
            return 0xFFFFFF;
        }
        // 5 by 5 samples at scale 1, 3 by 3 at scale 2, a single lookup at coarser scales.
        int radius = scale == 1 ? 2 : scale == 2 ? 1 : 0;
        if (radius == 0) {
            return looks.tint(state, spec, water, biome, biomes, x, z);
        }
        // A new tile drops every key, so grids cached for the previous tile are never read.
        if (tintTile != tile) {
            Arrays.fill(tintKeys, Long.MIN_VALUE);
            tintTile = tile;
        }
        int slot = tintSlot((long) state << 32 | (spec & 0xFFFFL) << 1 | (water ? 1 : 0));
        int[] grid = tintGrid[slot];
        int[] stamp = tintStamp[slot];
        int generation = tintGen[slot];
        int r = 0, g = 0, b = 0;
        int n = 0;
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                int cx = cellX + dx, cz = cellZ + dz;
                // Cells beyond the border ring use the nearest ring column's biome, empty columns the own
                // biome. Only filled cells inside the ring are cached.
                int nearX = Math.max(-1, Math.min(64, cx));
                int nearZ = Math.max(-1, Math.min(64, cz));
                boolean exposed = tile.count(nearX, nearZ) > 0;
                int color;
                // Cells clamped to the ring sit at a different world position than the ring
                // column, so their tint is computed but never cached.
                if (!exposed || nearX != cx || nearZ != cz) {
                    int neighbour = exposed ? Span.biome(tile.spans[tile.first(nearX, nearZ)]) : biome;
                    color = looks.tint(state, spec, water, neighbour, biomes, x + dx * scale, z + dz * scale);
                } else {
                    int cell = LodTile.cell(nearX, nearZ);
                    if (stamp[cell] == generation) {
                        color = grid[cell];
                    } else {
                        color = looks.tint(state, spec, water, Span.biome(tile.spans[tile.first(nearX, nearZ)]), biomes, x + dx * scale, z + dz * scale);
                        grid[cell] = color;
                        stamp[cell] = generation;
                    }
                }
                r += (color >> 16) & 0xFF;
                g += (color >> 8) & 0xFF;
                b += color & 0xFF;
                n++;
            }
        }
        // The average truncates each channel.
        return (r / n << 16) | (g / n << 8) | (b / n);
    }

    /** Whether a block that is neither a plant nor drawn in the fluid pass fills height y at a column. */
    private boolean occluded(LodTile tile, int x, int z, int y) {
        x = Math.max(-1, Math.min(64, x));
        z = Math.max(-1, Math.min(64, z));
        int first = tile.first(x, z), count = tile.count(x, z);
        for (int i = 0; i < count; i++) {
            long span = tile.spans[first + i];
            // Spans come top first, so once a span ends at or below y no later span can cover it.
            if (Span.top(span) <= y) {
                return false;
            }
            if (Span.bottom(span) <= y) {
                Look occupant = occupant(span);
                return !occupant.plant() && !clear(occupant);
            }
        }
        return false;
    }

    /** The look of a span, waterlogged plants count as their water. */
    private Look occupant(long span) {
        Look look = looks.look(Span.state(span));
        return look.plant() && look.water() >= 0 ? looks.look(look.water()) : look;
    }

    private int corner(LodTile tile, int x, int z, int dx, int dz, int y) {
        boolean first = occluded(tile, x + dx, z, y);
        boolean second = occluded(tile, x, z + dz, y);
        // Two occluded sides count the diagonal as occluded too. A corner ranges from 0 to 3.
        boolean diagonal = first && second || occluded(tile, x + dx, z + dz, y);
        return (first ? 1 : 0) + (second ? 1 : 0) + (diagonal ? 1 : 0);
    }

    /** Emits a single top carrying corner occlusion, false when no corner is occluded or the height
     *  does not fit. */
    private boolean shadedTop(LodTile tile, int x, int z, int top, int topQuad, int sprite, int tint, int light, Look look) {
        // Four 2-bit corners, for (-1,-1), (-1,1), (1,1) and (1,-1). They ride in bits 16 to 23 of
        // the height word, which a top does not otherwise use.
        int shade = corner(tile, x, z, -1, -1, top) | corner(tile, x, z, -1, 1, top) << 2
            | corner(tile, x, z, 1, 1, top) << 4 | corner(tile, x, z, 1, -1, top) << 6;
        if (shade == 0) {
            return false;
        }
        Quads target = clear(look) ? fluid : solid;
        int y = topQuad + 32768;
        if (y < 0 || y > 65535) {
            return false;
        }
        int flags = (look.cutout() ? FLAG_CUTOUT : 0) | (look.fluid() ? FLAG_FLUID : 0);
        // Shaded tops stay single cell quads and are left out of the greedy merge.
        quad(target, x, z, 1, 1, UP, light, light, y | shade << 16, tint, sprite, flags);
        return true;
    }

    /** Looks drawn in the fluid pass: fluids except lava in the shader format, and translucent blocks
     *  outside the shader format. */
    private boolean clear(Look look) {
        return look.fluid() ? !shader() || look.material() != LAVA_MATERIAL : look.translucent() && !shader();
    }

    private boolean shader() {
        return format == Format.SHADER;
    }

    private void column(LodTile tile, int x, int z, int skirt) {
        // World position at the center of the cell.
        int worldX = tile.originX() + x * scale + scale / 2;
        int worldZ = tile.originZ() + z * scale + scale / 2;
        int first = tile.first(x, z), count = tile.count(x, z);
        boolean solidSeen = false, fluidSeen = false;

        for (int i = 0; i < count; i++) {
            long span = tile.spans[first + i];
            int top = Span.top(span), bottom = Span.bottom(span);
            int light = Span.sky(span) << 4 | Span.block(span);
            int biome = Span.biome(span);
            int state = Span.state(span);
            Look look = looks.look(state);
            if (look.plant()) {
                if (scale <= 2 && !shader()) {
                    int tint = blended(tile, x, z, state, look.topTint(), false, biome, worldX, worldZ);
                    if (look.segments() > 0) {
                        flat(x, z, bottom * 16 + look.height(), look.top(), tint, light, look.segments());
                    } else {
                        cross(x, z, bottom * 16, top * 16, look.top(), tint, light);
                    }
                }
                if (look.water() < 0) {
                    continue;
                }
                // A waterlogged plant continues as its water.
                state = look.water();
                look = looks.look(state);
            }
            // An uncovered fluid surface sits slightly below the block top, a thin single block span
            // uses its model height.
            boolean surface = look.fluid() && (i == 0 || Span.bottom(tile.spans[first + i - 1]) != top);
            // An uncovered fluid sits 2/16 below its block: top 63 gives 1006. A thin single block
            // span ends at its model height: bottom 40 with height 8 gives 648.
            int topQuad = surface ? top * 16 - 2
                : look.height() < 16 && top - bottom == 1 ? bottom * 16 + look.height() : top * 16;
            boolean fluid = look.fluid();

            boolean coveredAbove = false;
            if (i > 0) {
                long above = tile.spans[first + i - 1];
                Look coveringLook = occupant(above);
                coveredAbove = Span.bottom(above) == top && !coveringLook.plant()
                    && (fluid ? coveringLook.fluid() || !clear(coveringLook) : !clear(coveringLook));
            }
            // A solid top stays hidden only under a span that is neither a plant nor drawn in the
            // fluid pass. A fluid top is also hidden under fluid.
            if (!coveredAbove) {
                int tint = blended(tile, x, z, state, look.topTint(), fluid, biome, worldX, worldZ);
                int cell = z * 64 + x;
                if (clear(look) && !fluidSeen) {
                    fluidTops[cell] = key(topQuad, look.top(), light, look, tint);
                    fluidSeen = true;
                } else if (!clear(look) && !solidSeen) {
                    solidSeen = true;
                    // Corner shading only runs at scale 1 and 2 outside the shader format. A top
                    // that gets it is not entered into solidTops.
                    if (scale > 2 || shader() || !shadedTop(tile, x, z, top, topQuad, look.top(), tint, light, look)) {
                        solidTops[cell] = key(topQuad, look.top(), light, look, tint);
                    }
                } else {
                    // Only the first top of each pass joins the merge, later ones are single quads.
                    face(UP, x, z, topQuad, topQuad, look.top(), tint, light, look, Integer.MIN_VALUE);
                }
            }

            // A bottom face shows over a gap to the next span, or for the lowest span above the floor.
            if (i < count - 1 ? Span.top(tile.spans[first + i + 1]) < bottom : bottom > floor && !clear(look)) {
                // A lowest span only gets a bottom above floor, and never when it is drawn in the
                // fluid pass.
                int tint = blended(tile, x, z, state, look.bottomTint(), fluid, biome, worldX, worldZ);
                face(DOWN, x, z, bottom * 16, bottom * 16, look.bottom(), tint, light, look, Integer.MIN_VALUE);
            }

            // At coarse levels an uncovered tinted top also colors the sides.
            boolean climaxBody = scale >= 4 && !coveredAbove && !fluid
                && look.topTint() >= 0 && (look.sideTint() < 0 || look.layered());
            // Tinted tops also color the sides only at scale 4 and up, and only when uncovered,
            // not fluid, and the side has no tint or the look is layered.
            int sideSprite = climaxBody ? look.top() : look.side();
            int sideTint = climaxBody ? blended(tile, x, z, state, look.topTint(), false, biome, worldX, worldZ)
                : blended(tile, x, z, state, look.sideTint(), fluid, biome, worldX, worldZ);
            for (int side = NORTH; side <= EAST; side++) {
                int nx = x + DX[side], nz = z + DZ[side];
                boolean worldEdge = nx < 0 || nz < 0 || nx >= 64 || nz >= 64;
                // Walls at the tile edge reach down by the skirt.
                side(tile, side, x, z, nx, nz, bottom * 16, topQuad, clear(look),
                    worldEdge && !clear(look) ? skirt * 16 : 0, sideSprite, sideTint, light, look);
            }
        }
    }

    /** Emits the parts of one side of a span that the neighbouring column leaves open. */
    private void side(LodTile tile, int side, int x, int z, int nx, int nz, int low16, int top16, boolean solid, int skirt16, int sprite, int tint, int light, Look look) {
        int first = tile.first(nx, nz), count = tile.count(nx, nz);
        int cur = top16;
        int water = Integer.MIN_VALUE;
        for (int i = 0; i < count && cur > low16; i++) {
            long span = tile.spans[first + i];
            Look occupant = occupant(span);
            if (occupant.plant()) {
                continue;
            }
            // Despite its name, this is true for neighbours drawn in the fluid pass. The parameter
            // solid follows the same meaning, it receives clear(look).
            boolean neighbourSolid = clear(occupant);
            // Fluid pass neighbours do not cover a wall, the first fluid one sets the water line.
            if (!solid && neighbourSolid) {
                if (occupant.fluid() && water == Integer.MIN_VALUE) {
                    water = Span.top(span) * 16;
                }
                continue;
            }
            boolean flat = occupant.fluid() && (i == 0 || Span.bottom(tile.spans[first + i - 1]) != Span.top(span));
            // Compares against the neighbour's visible top. An uncovered fluid sits 2/16 below its
            // block, and a thin single block span ends at its model height.
            int realTop = flat ? Span.top(span) * 16 - 2 : spanTop16(span);
            int top = realTop - skirt16;
            int bottom = Span.bottom(span) * 16;
            // Neighbour spans at or below the current height cover nothing. For a span drawn in
            // the fluid pass, a neighbour that is not clear and whose skirt-lowered top is at or
            // below this span's bottom is passed over.
            if (bottom >= cur || solid && !neighbourSolid && top <= low16) {
                continue;
            }
            if (top < cur) {
                int lo = Math.max(top, low16);
                // Heights in the shader format are rounded to whole blocks, so a skirted wall that
                // meets the neighbour top is pulled back a full block there. A 1/16 step would
                // round away.
                int hi = skirt16 > 0 && realTop >= cur
                    ? cur - (shader() ? 16 : 1) : cur;
                if (lo < hi) {
                    wall(side, x, z, lo, hi, sprite, tint, light, look, water);
                }
            }
            // The neighbour covers everything from its top down to its bottom, so only the part
            // below its bottom can still show.
            cur = Math.min(cur, bottom);
        }
        if (cur <= low16) {
            return;
        }
        // Against an empty neighbour a wall on the floor reaches at most 64 blocks down.
        boolean groundBand = low16 > floor * 16;
        // Against an empty column the side always shows. With a span bottom at or above the floor,
        // it reaches at most 1024/16 = 64 blocks down; a top of 2000 stops at 976.
        if (count == 0) {
            face(side, x, z, groundBand ? low16 : Math.max(low16, top16 - 1024), cur, sprite, tint, light, look, Integer.MIN_VALUE);
        } else if (!solid) {
            // Only spans drawn in the fluid pass close the rest down to their bottom against a
            // filled column. Other spans leave the part below the neighbour's lowest span open.
            wall(side, x, z, low16, cur, sprite, tint, light, look, water);
        }
    }

    /** Splits a wall at the water line, so the part below gets submerged light. */
    private void wall(int side, int x, int z, int lo16, int hi16, int sprite, int tint, int light, Look look, int water16) {
        // A water line outside the wall leaves it whole. Otherwise the upper part keeps full light
        // and the lower part is submerged.
        if (water16 <= lo16 || water16 >= hi16) {
            face(side, x, z, lo16, hi16, sprite, tint, light, look, water16);
            return;
        }
        face(side, x, z, water16, hi16, sprite, tint, light, look, Integer.MIN_VALUE);
        face(side, x, z, lo16, water16, sprite, tint, light, look, water16);
    }

    /** Sky light falls by one per block below the water line, down to 4. Block light is kept. */
    private static int submerged(int light, int y16, int water16) {
        if (y16 >= water16) {
            return light;
        }
        int sky = (light >> 4) & 15;
        // Depth is rounded to whole blocks. Water at 1024 and y 960 give (64 + 8) / 16 = 4, so sky
        // 15 becomes 11.
        int depth = (water16 - y16 + 8) / 16;
        // The result never brightens the given sky light, and it never falls below 4 unless the
        // given sky light is already lower.
        return Math.min(sky, Math.max(4, 15 - depth)) << 4 | (light & 15);
    }

    /** The top of a span in 1/16 blocks, a thin single block span uses its model height. */
    private int spanTop16(long span) {
        int top = Span.top(span), bottom = Span.bottom(span);
        Look look = looks.look(Span.state(span));
        int plant = look.height() < 16 && top - bottom == 1 ? bottom * 16 + look.height() : top * 16;
        return plant;
    }

    /** The merge key of a top: height, light and either material and albedo in the shader format or
     *  sprite, flags and tint otherwise. */
    private long key(int top16, int sprite, int light, Look look, int tint) {
        if (shader()) {
            // Shader key: height at bit 48, light at 40, material at 32, fluid at 31, albedo
            // below. Equal keys merge, so all of these must match.
            return (long) (top16 & 0xFFFF) << 48 | (long) (light & 0xFF) << 40
                | (long) (look.material() & 0xF) << 32 | (long) (look.fluid() ? 1 : 0) << 31
                | (albedo(sprite, tint) & 0xFFFFFFL);
        }
        int flags = (look.cutout() ? FLAG_CUTOUT : 0) | (look.fluid() ? FLAG_FLUID : 0);
        // Default key: height at bit 48, sprite at 34, light at 26, flags at 24, tint below. rect
        // unpacks the same fields.
        return (long) (top16 & 0xFFFF) << 48 | (long) (sprite & 0x3FFF) << 34 | (long) (light & 0xFF) << 26
            | (long) (flags & 3) << 24 | (tint & 0xFFFFFF);
    }

    /** The sprite's average color times the tint. */
    private int albedo(int sprite, int tint) {
        float[] data = sprites.data();
        // Sprite data holds 8 floats per sprite. Entries 4 to 6 give the color, entry 7 the
        // marker.
        int base = sprite * 8;
        float marker = data[base + 7];
        if (marker > 3.5F) {
            // An overlay sprite: the layer index and its coverage are encoded in the marker.
            int layer = (int) (marker - 4.0F);
            // A marker of 9.25 gives layer 5 and cover 0.5. The base part stays untinted, and only
            // the overlay takes the tint.
            float cover = (marker - 4.0F - layer) * 2.0F;
            int over = layer * 8;
            int r = Math.round(Math.min(1, data[base + 4]) * (1 - cover) * 255 + Math.min(1, data[over + 4]) * cover * ((tint >> 16) & 0xFF));
            int g = Math.round(Math.min(1, data[base + 5]) * (1 - cover) * 255 + Math.min(1, data[over + 5]) * cover * ((tint >> 8) & 0xFF));
            int b = Math.round(Math.min(1, data[base + 6]) * (1 - cover) * 255 + Math.min(1, data[over + 6]) * cover * (tint & 0xFF));
            return Math.min(255, r) << 16 | Math.min(255, g) << 8 | Math.min(255, b);
        }
        float shade = marker > 1.5F ? 0.62F : 1F;
        int r = Math.round(Math.min(1, data[base + 4]) * shade * ((tint >> 16) & 0xFF));
        int g = Math.round(Math.min(1, data[base + 5]) * shade * ((tint >> 8) & 0xFF));
        int b = Math.round(Math.min(1, data[base + 6]) * shade * (tint & 0xFF));
        return (r << 16) | (g << 8) | b;
    }

    /** Greedy merge of equal tops into rectangles that do not cross a multiple of limit. */
    private void mergeTops(long[] keys, Quads out, int limit) {
        Arrays.fill(used, false);
        int size = 64;
        for (int z = 0; z < size; z++) {
            for (int x = 0; x < size; x++) {
                int i = z * size + x;
                long k = keys[i];
                if (used[i] || k == Long.MIN_VALUE) {
                    continue;
                }
                int w = 1;
                // The rectangle grows along x first, then adds rows while the whole width matches.
                // It never crosses a multiple of limit: with limit 4, a run from x 2 stops after x
                // 3.
                while (x + w < size && (x + w) % limit != 0 && !used[i + w] && keys[i + w] == k) {
                    w++;
                }
                int h = 1;
                // The same limit holds along z.
                while (z + h < size && (z + h) % limit != 0) {
                    int row = (z + h) * size + x;
                    boolean same = true;
                    for (int j = 0; j < w; j++) {
                        if (used[row + j] || keys[row + j] != k) {
                            same = false;
                            break;
                        }
                    }
                    if (!same) {
                        break;
                    }
                    h++;
                }
                for (int dz = 0; dz < h; dz++) {
                    for (int dx = 0; dx < w; dx++) {
                        used[(z + dz) * size + x + dx] = true;
                    }
                }
                rect(out, x, z, w, h, k);
            }
        }
    }

    private void rect(Quads out, int x, int z, int w, int h, long key) {
        // The top sits in the key as 16 raw bits, and the short cast restores its sign.
        int ty = (short) ((key >>> 48) & 0xFFFF);
        int x0 = x * scale, z0 = z * scale, x1 = (x + w) * scale, z1 = (z + h) * scale;
        if (waterLayer && out == fluid) {
            // Non fluid tops in the water layer sit one 1/16 step lower, fluid tops are two sided.
            int sprite = (int) ((key >>> 34) & 0x3FFF), light = (int) ((key >>> 26) & 0xFF);
            int flags = (int) ((key >>> 24) & 3), tint = (int) (key & 0xFFFFFF);
            // The flags carry only cutout and fluid here, since tops never take plant bits.
            int y = (short) ty - ((flags & FLAG_FLUID) == 0 ? 1 : 0);
            fill(ys, y, y, y, y);
            fill(lights, light, light, light, light);
            fill(xs, x0, x0, x1, x1);
            fill(zs, z0, z1, z1, z0);
            waterFace(x, z, UP, sprite, tint, (flags & FLAG_FLUID) != 0);
            return;
        }
        // One check before four shader vertices suffices because ensure keeps 64 bytes free, one
        // whole shader quad.
        out.ensure();
        if (shader()) {
            int light = (int) ((key >>> 40) & 0xFF), material = (int) ((key >>> 32) & 0xF);
            int color = (int) (key & 0xFFFFFF);
            shaderVertex(out, x0, ty, z0, UP, color, light, material);
            shaderVertex(out, x0, ty, z1, UP, color, light, material);
            shaderVertex(out, x1, ty, z1, UP, color, light, material);
            shaderVertex(out, x1, ty, z0, UP, color, light, material);
            out.count++;
            return;
        }
        int sprite = (int) ((key >>> 34) & 0x3FFF), light = (int) ((key >>> 26) & 0xFF);
        int flags = (int) ((key >>> 24) & 3), tint = (int) (key & 0xFFFFFF);
        // The +32768 bias maps signed 1/16 heights into 16 bits.
        int y = (ty + 32768) & 0xFFFF;
        quad(out, x, z, w, h, UP, light, light, y, tint, sprite, flags);
    }

    private void face(int side, int x, int z, int lo16, int hi16, int sprite, int tint, int light, Look look, int water16) {
        Quads out = clear(look) ? fluid : solid;
        int x0 = x * scale, z0 = z * scale, x1 = x0 + scale, z1 = z0 + scale;
        // Faces whose biased height leaves 16 bits are dropped, and they do not count toward
        // lowest16.
        if (lo16 + 32768 < 0 || hi16 + 32768 > 65535) {
            return;
        }
        if (lo16 < lowest16) {
            lowest16 = lo16;
        }
        out.ensure();
        int[] xs = this.xs, ys = this.ys, zs = this.zs;
        switch (side) {
            case UP -> {
                fill(xs, x0, x0, x1, x1);
                fill(ys, hi16, hi16, hi16, hi16);
                fill(zs, z0, z1, z1, z0);
            }
            case DOWN -> {
                // Down faces list x in reverse of up faces, which flips their winding.
                fill(xs, x1, x1, x0, x0);
                fill(ys, lo16, lo16, lo16, lo16);
                fill(zs, z0, z1, z1, z0);
            }
            // Side faces list their corners bottom, top, top, bottom.
            case NORTH -> {
                fill(xs, x0, x0, x1, x1);
                fill(ys, lo16, hi16, hi16, lo16);
                fill(zs, z0, z0, z0, z0);
            }
            case SOUTH -> {
                fill(xs, x1, x1, x0, x0);
                fill(ys, lo16, hi16, hi16, lo16);
                fill(zs, z1, z1, z1, z1);
            }
            case WEST -> {
                fill(xs, x0, x0, x0, x0);
                fill(ys, lo16, hi16, hi16, lo16);
                fill(zs, z1, z1, z0, z0);
            }
            default -> {
                fill(xs, x1, x1, x1, x1);
                fill(ys, lo16, hi16, hi16, lo16);
                fill(zs, z0, z0, z1, z1);
            }
        }
        if (waterLayer && out == fluid) {
            for (int i = 0; i < 4; i++) {
                lights[i] = submerged(light, ys[i], water16);
            }
            waterFace(x, z, side, sprite, tint);
            return;
        }
        if (shader()) {
            int color = albedo(sprite, tint);
            for (int i = 0; i < 4; i++) {
                shaderVertex(out, xs[i], ys[i], zs[i], side, color, submerged(light, ys[i], water16), look.material());
            }
            out.count++;
            return;
        }
        int flags = (look.cutout() ? FLAG_CUTOUT : 0) | (look.fluid() ? FLAG_FLUID : 0);
        // Heights biased by 32768, side faces store both the low and the high edge.
        int low = (ys[0] + 32768) & 0xFFFF, high = (ys[1] + 32768) & 0xFFFF;
        // Corner 0 is the low edge and corner 1 the high edge in every side case.
        int y = side == UP || side == DOWN ? low : low | high << 16;
        // The low edge's submerged sky light goes to word0, the high edge's full light to word1.
        quad(out, x, z, 1, 1, side, submerged(light, ys[0], water16), submerged(light, ys[1], water16), y, tint, sprite, flags);
    }

    private void flat(int x, int z, int y16, int sprite, int tint, int light, int segments) {
        int y = y16 + 32768;
        if (y < 0 || y > 65535) {
            return;
        }
        // The segment count rides from bit 4 of flags into bits 3 to 5 of the packed 6-bit field.
        // Three segments give 4 | 3 << 3 = 28.
        quad(solid, x, z, 1, 1, UP, light, light, y, tint, sprite, FLAG_PLANT | segments << SEGMENT_SHIFT);
    }

    private void cross(int x, int z, int baseY16, int topY16, int sprite, int tint, int light) {
        int y0 = baseY16 + 32768, y1 = topY16 + 32768;
        if (y0 < 0 || y1 > 65535) {
            return;
        }
        // Cross quads keep both heights like walls. BUCKET_OF sends both halves to bucket 3.
        int y = (y0 & 0xFFFF) | (y1 & 0xFFFF) << 16;
        quad(solid, x, z, 1, 1, FACE_CROSS_A, light, light, y, tint, sprite, FLAG_PLANT);
        quad(solid, x, z, 1, 1, FACE_CROSS_B, light, light, y, tint, sprite, FLAG_PLANT);
    }

    private static void fill(int[] target, int a, int b, int c, int d) {
        target[0] = a;
        target[1] = b;
        target[2] = c;
        target[3] = d;
    }

    /**
     * word0: x at bit 0, z at 6, w - 1 at 12, h - 1 at 18, face at 24, low edge sky at 28. w and h
     * range from 1 to 64.
     */
    private void quad(Quads out, int x, int z, int w, int h, int side, int lowLight, int light, int y, int tint, int sprite, int flags) {
        out.ensure();
        ByteBuffer b = out.buffer;
        // Position, size minus one, face and the sky light of the low edge.
        b.putInt(x | z << 6 | (w - 1) << 12 | (h - 1) << 18 | side << 24 | ((lowLight >> 4) & 0xF) << 28);
        b.putInt(tint & 0xFFFFFF | (light & 0xFF) << 24);
        b.putInt(y);
        // Sprite, texture layer, flags and segment count.
        b.putInt((sprite & 0x3FFF) | (slot << 14) | ((flags & 7) | ((flags >> 4) & 7) << 3) << 26);
        // The flags keep their low 3 bits, and bits 4 to 6 of flags become bits 3 to 5.
        out.count++;
    }

    private void shaderVertex(Quads out, int x, int y16, int z, int side, int albedo, int light, int material) {
        ByteBuffer b = out.buffer;
        // Height rounded to whole blocks, biased by 2048.
        int y = Math.floorDiv(y16 + 8, 16) + 2048;
        b.putShort((short) x);
        b.putShort((short) y);
        b.putShort((short) z);
        // Sky goes into the low nibble, block light into the high one.
        b.putShort((short) (((light & 240) >> 4) | (light & 15) << 4));
        b.put((byte) (albedo >> 16));
        b.put((byte) (albedo >> 8));
        b.put((byte) albedo);
        b.put((byte) 255);
        b.put((byte) material);
        b.put((byte) side);
        b.put((byte) 0);
        b.put((byte) 0);
    }

    /**
     * Frees only the mesher's own buffers. Each Mesh owns its data and water buffers and frees
     * them itself.
     */
    public void free() {
        memFree(solid.buffer);
        memFree(fluid.buffer);
        memFree(water);
    }

    public enum Format {
        FARLANDS,
        SHADER
    }

    public record Mesh(
        ByteBuffer data, int quads, int fluidQuads, int surfaceQuads, Format format,
        ByteBuffer water, int waterQuads, int[] waterPatches,
        int[] solidBuckets, int[] solidGroups, int[] subBounds,
        int materials, int yBase, int[] occluders
    ) {
        /** A compact mesh starts with its material dictionary. */
        public boolean compact() {
            return materials > 0;
        }

        public long bytes() {
            // A compact mesh counts its dictionary too: 10 materials and 100 quads take 110 * 8 =
            // 880 bytes.
            return compact() ? (long) (materials + quads) * COMPACT_BYTES
                : (long) quads * (format == Format.SHADER ? SHADER_QUAD_BYTES : QUAD_BYTES);
        }

        public void free() {
            memFree(data);
            if (water != null) {
                memFree(water);
            }
        }
    }

    private static final class Quads {
        ByteBuffer buffer = memAlloc(QUAD_BYTES * 8192);
        int count;

        void reset() {
            buffer.clear();
            count = 0;
        }

        void ensure() {
            // 64 bytes covers one shader quad or four default quads before the next check.
            if (buffer.remaining() < 64) {
                ByteBuffer bigger = memAlloc(buffer.capacity() * 2);
                buffer.flip();
                bigger.put(buffer);
                memFree(buffer);
                buffer = bigger;
            }
        }
    }
}
