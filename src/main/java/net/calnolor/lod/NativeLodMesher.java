package net.calnolor.lod;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Builds a {@link LodMesh} for one sector at one detail level. All bytes
 * are written in native order.
 *
 * Per-vertex layout (16 bytes):
 * <pre>
 *   [0,  6) position x/y/z  (3 × short; y biased by {@link #Y_BIAS} and clamped to 0..65535)
 *   [6,  8) meta            (short: packed light in the low byte)
 *   [8, 12) color           (R, G, B, alpha ubytes)
 *   [12,13) material        (ubyte)
 *   [13,14) normal          (ubyte)
 *   [14,16) padding
 * </pre>
 *
 * <p>The mesh holds an opaque layer (ground tops and walls, canopy tops,
 * walls and undersides) followed by a translucent water layer (water tops
 * and walls). Flat faces are greedy-merged into rectangles; walls are
 * merged into runs along each row.
 */
public final class NativeLodMesher {

    /** Vertex stride in bytes. */
    public static final int VERTEX_BYTES = 16;
    /** Bytes per quad = four vertices × {@link #VERTEX_BYTES}. */
    public static final int QUAD_BYTES = 4 * VERTEX_BYTES;

    /** Byte offsets within a vertex. */
    public static final int OFFSET_POSITION = 0;
    public static final int OFFSET_META = 6;
    public static final int OFFSET_COLOR = 8;
    public static final int OFFSET_MATERIAL = 12;
    public static final int OFFSET_NORMAL = 13;
    /** Bias added to Y before it is clamped into an unsigned 16-bit value. */
    public static final int Y_BIAS = 2048;
    /** Coarsest detail level accepted by {@link #mesh}. */
    public static final int MAX_LEVEL = 3;

    /**
     * Wall depth, in blocks, below a ground cell whose neighbour has no
     * data.
     */
    public static final int VOID_SKIRT = 16;

    /**
     * Depth below the fluid surface assumed for the floor of a column
     * that has no solid block.
     */
    public static final int FLOORLESS_DEPTH = 64;

    /** Minimum vertical thickness of canopy blobs at coarser detail levels. */
    public static final int MIN_CANOPY_DEPTH = 2;
    /** Maximum vertical thickness of a canopy blob. */
    public static final int MAX_CANOPY_DEPTH = 4;

    /** Alpha of water quads. */
    public static final int WATER_ALPHA = 184;

    /** Face normal indices written into each vertex. */
    public static final int NORMAL_DOWN  = 0;
    public static final int NORMAL_UP    = 1;
    public static final int NORMAL_NORTH = 2;
    public static final int NORMAL_SOUTH = 3;
    public static final int NORMAL_WEST  = 4;
    public static final int NORMAL_EAST  = 5;

    /** Sentinel for a cell with no surface in a layer. */
    static final int EMPTY = Integer.MIN_VALUE;

    /** Blocks along one sector edge. */
    private static final int SECTOR_BLOCKS = 256;
    private static final int INITIAL_QUADS = 1024;
    private static final int OPAQUE = 255;

    private NativeLodMesher() {
    }

    /** The four cardinal sides, with outward direction and wall normal. */
    enum Side {
        NORTH(0, -1, true, NORMAL_NORTH),
        SOUTH(0, 1, true, NORMAL_SOUTH),
        WEST(-1, 0, false, NORMAL_WEST),
        EAST(1, 0, false, NORMAL_EAST);

        /** Cached {@link #values()} to avoid a clone per access. */
        static final Side[] VALUES = values();

        final int dx;
        final int dz;
        final boolean alongX;
        final int normal;

        Side(final int dx, final int dz, final boolean alongX, final int normal) {
            this.dx = dx;
            this.dz = dz;
            this.alongX = alongX;
            this.normal = normal;
        }
    }

    /** Unit outward vector `{x, y, z}` for a normal index. */
    public static int[] normalVector(final int normal) {
        return switch (normal) {
            case NORMAL_DOWN  -> new int[]{0, -1, 0};
            case NORMAL_UP    -> new int[]{0, 1, 0};
            case NORMAL_NORTH -> new int[]{0, 0, -1};
            case NORMAL_SOUTH -> new int[]{0, 0, 1};
            case NORMAL_WEST  -> new int[]{-1, 0, 0};
            case NORMAL_EAST  -> new int[]{1, 0, 0};
            default -> throw new IllegalArgumentException("Normal index " + normal);
        };
    }

    /**
     * Build a mesh for the given sector snapshot at {@code level}.
     *
     * @param sectorX the sector's x position
     * @param sectorZ the sector's z position
     * @param chunks  the {@code 18 × 18} snapshot grid of chunks around the
     *                sector (from {@link LodDataStore}); slots may be null.
     * @param level   target detail (0 = 1:1, 1 = half res, …).
     * @param colors  source of base colours and material ids per state.
     */
    public static LodMesh mesh(final int sectorX, final int sectorZ,
                               final LodChunkData[] chunks,
                               final int level,
                               final LodColorSource colors) {
        // 324 = 18 × 18: the sector's 16 × 16 chunks plus one ring around them, which
        // borderHeights reads one block past each edge.
        if (chunks.length != 324) {
            throw new IllegalArgumentException("Expected a sector snapshot, got " + chunks.length + " chunks");
        }
        if (level < 0 || level > MAX_LEVEL) {
            throw new IllegalArgumentException("Detail level " + level + " outside 0.." + MAX_LEVEL);
        }

        final Grid g = Grid.build(sectorX, sectorZ, chunks, level, colors);

        // Opaque layer: ground top and walls, canopy top and walls, canopy undersides.
        QuadWriter opaque = new QuadWriter();
        emitFlat(g, g.groundTop, g.groundColor, g.groundLight, g.groundMaterial, OPAQUE, true, opaque);
        for (Side side : Side.VALUES) {
            emitGroundWalls(g, side, opaque);
        }
        emitFlat(g, g.canopyTop, g.canopyColor, g.canopyLight, g.canopyMaterial, OPAQUE, true, opaque);
        for (Side side : Side.VALUES) {
            emitCanopyWalls(g, side, opaque);
        }
        // Undersides face down and exist only where a blob sits above its floor.
        emitFlat(g, g.canopyUnderside, g.canopyColor, g.canopyLight, g.canopyMaterial, OPAQUE, false, opaque);

        // Translucent layer: water tops and vertical water walls.
        QuadWriter water = new QuadWriter();
        emitFlat(g, g.waterTop, g.waterColor, g.waterLight, g.waterMaterial, WATER_ALPHA, true, water);
        for (Side side : Side.VALUES) {
            emitWaterWalls(g, side, water);
        }
        // Opaque quads come first in the buffer, water quads after.
        return QuadWriter.finish(sectorX, sectorZ, level, opaque, water);
    }

    /**
     * Emit the flat face of every cell, greedy-merged into the largest
     * axis-aligned rectangles of cells with identical height, colour,
     * baked light and material id. {@code up} selects the upward or the
     * (underside) downward normal.
     */
    private static void emitFlat(final Grid g, final int[] heights, final int[] colors, final int[] lights,
                                 final int[] materials, final int alpha, final boolean up, final QuadWriter out) {
        final int size = g.size;
        final boolean[] done = new boolean[size * size];
        for (int z = 0; z < size; z++) {
            for (int x = 0; x < size; x++) {
                final int c = z * size + x;
                if (done[c] || heights[c] == EMPTY) {
                    continue;
                }
                final int height = heights[c];
                final int color = colors[c];
                final int light = lights[c];
                final int material = materials[c];

                int width = 1;
                // A cell to the right may already be done, covered by a rectangle grown down from
                // an earlier row, so done is checked as well as equality.
                while (x + width < size && !done[c + width]
                        && same(heights, colors, lights, materials, c + width, height, color, light, material)) {
                    width++;
                }

                int depth = 1;
                // Grows downward one whole row at a time. A row stops the growth if any of its
                // width cells is done or differs.
                expand:
                while (z + depth < size) {
                    final int row = (z + depth) * size + x;
                    for (int k = 0; k < width; k++) {
                        if (done[row + k]
                                || !same(heights, colors, lights, materials, row + k, height, color, light, material)) {
                            break expand;
                        }
                    }
                    depth++;
                }
                for (int dz = 0; dz < depth; dz++) {
                    final int row = (z + dz) * size + x;
                    Arrays.fill(done, row, row + width, true);
                }
                // Corners are in blocks relative to the sector origin, 0..256: cell index times
                // cell size. For example, at level 2 cells x = 3 with width 2 span blocks 12..20.
                out.flat(x * g.cell, z * g.cell, (x + width) * g.cell, (z + depth) * g.cell,
                        height, color, alpha, light, material, up);
            }
        }
    }

    private static boolean same(final int[] heights, final int[] colors, final int[] lights, final int[] materials,
                                final int c, final int height, final int color, final int light, final int material) {
        return heights[c] == height && colors[c] == color
                && lights[c] == light && materials[c] == material;
    }

    /**
     * The wall on one side of every ground cell, reaching down to the
     * neighbour's (or border's) ground, or {@link #VOID_SKIRT} below the top
     * where there is no data; merged into runs where top, bottom, colour,
     * light and material all match.
     */
    private static void emitGroundWalls(final Grid g, final Side side, final QuadWriter out) {
        final int size = g.size;
        final int[] border = g.groundBorder[side.ordinal()];
        final WallRuns runs = new WallRuns(out, side, g.cell, OPAQUE);
        for (int line = 0; line < size; line++) {
            runs.begin(line);
            for (int along = 0; along < size; along++) {
                final int c = g.cellAt(side, line, along);
                final int top = g.groundTop[c];
                int bottom = 0;
                boolean wall = false;
                if (top != EMPTY) {
                    final int n = g.neighbour(side, line, along);
                    // Border arrays hold one entry per cell along the side, indexed by along.
                    final int neighbour = n >= 0 ? g.groundTop[n] : border[along];
                    // A neighbour without data gets a skirt VOID_SKIRT blocks deep instead of
                    // leaving the edge open. A neighbour at the same height or higher gives no
                    // wall here; a higher neighbour emits that step from its own side.
                    bottom = neighbour == EMPTY ? top - VOID_SKIRT : neighbour;
                    wall = bottom < top;
                }
                runs.cell(along, wall, top, bottom, g.groundColor[c], g.groundLight[c], g.groundMaterial[c]);
            }
            runs.end(size);
        }
    }

    /**
     * The canopy side walls, in two runs per row: the part above the
     * neighbouring canopy's top and the part below the neighbouring
     * canopy's bottom. Without a neighbouring canopy the whole side is
     * the upper wall.
     */
    private static void emitCanopyWalls(final Grid g, final Side side, final QuadWriter out) {
        final int size = g.size;
        final WallRuns upper = new WallRuns(out, side, g.cell, OPAQUE);
        final WallRuns lower = new WallRuns(out, side, g.cell, OPAQUE);
        for (int line = 0; line < size; line++) {
            upper.begin(line);
            lower.begin(line);
            for (int along = 0; along < size; along++) {
                final int c = g.cellAt(side, line, along);
                final int top = g.canopyTop[c];
                final int bottom = g.canopyBottom[c];
                // Both start at this blob's bottom. With no neighbouring canopy the upper wall
                // spans bottom..top and the lower wall stays empty, since bottom < bottom is
                // false.
                int upperBottom = bottom;
                int lowerTop = bottom;
                if (top != EMPTY) {
                    final int n = g.neighbour(side, line, along);
                    if (n >= 0 && g.canopyTop[n] != EMPTY) {
                        // Only the part of this side not covered by the neighbouring blob shows.
                        // For example, with this canopy at 66..70 and the neighbour at 65..68, the
                        // upper wall spans 68..70. The lower top is min(70, 65) = 65, which is not
                        // above 66, so there is no lower wall.
                        upperBottom = Math.max(bottom, g.canopyTop[n]);
                        lowerTop = Math.min(top, g.canopyBottom[n]);
                    }
                }
                final int color = g.canopyColor[c];
                final int light = g.canopyLight[c];
                final int material = g.canopyMaterial[c];
                upper.cell(along, top != EMPTY && upperBottom < top, top, upperBottom, color, light, material);
                lower.cell(along, top != EMPTY && bottom < lowerTop, lowerTop, bottom, color, light, material);
            }
            upper.end(size);
            lower.end(size);
        }
    }

    /** Vertical water surfaces facing lower neighbouring surfaces; merged like ground walls. */
    private static void emitWaterWalls(final Grid g, final Side side, final QuadWriter out) {
        final int size = g.size;
        final int[] border = g.visibleBorder[side.ordinal()];
        final WallRuns runs = new WallRuns(out, side, g.cell, WATER_ALPHA);
        for (int line = 0; line < size; line++) {
            runs.begin(line);
            for (int along = 0; along < size; along++) {
                final int c = g.cellAt(side, line, along);
                final int top = g.waterTop[c];
                int bottom = 0;
                boolean wall = false;
                if (top != EMPTY) {
                    final int n = g.neighbour(side, line, along);
                    final int neighbour = n >= 0 ? g.visibleTop(n) : border[along];
                    final int floor = g.groundTop[c];
                    // Water walls go down to the neighbour's visible surface, water included, so
                    // adjacent water at the same level makes no wall. They never go below this
                    // cell's own ground. With no data beyond, they reach this cell's ground,
                    // without a skirt.
                    bottom = neighbour == EMPTY ? floor : Math.max(neighbour, floor);
                    wall = bottom < top;
                }
                runs.cell(along, wall, top, bottom, g.waterColor[c], g.waterLight[c], g.waterMaterial[c]);
            }
            runs.end(size);
        }
    }

    /**
     * The height a column floors at: the solid surface, or
     * {@code heightFluid − FLOORLESS_DEPTH} for columns without a solid
     * block.
     */
    static int groundHeight(final LodChunkData data, final int i) {
        final int solid = data.heightSolid[i];
        // A heightSolid of -32768 marks a column with no solid block.
        return solid != -32768 ? solid : data.heightFluid[i] - FLOORLESS_DEPTH;
    }

    /** Visible top (water if present, else terrain) of a stored column. */
    static int visibleHeight(final LodChunkData data, final int i) {
        final int ground = groundHeight(data, i);
        // For a floorless column the ground is heightFluid − FLOORLESS_DEPTH, so this returns the
        // fluid height.
        return data.hasFluid(i) ? Math.max(ground, data.heightFluid[i]) : ground;
    }

    /**
     * Packed light at a column's ground: the block-light nibble kept whole,
     * the sky-light nibble reduced by the depth of fluid above the ground.
     * Columns without fluid return the captured light untouched.
     */
    static int groundLight(final LodChunkData data, final int i) {
        final int light = data.packedLight(i);
        if (!data.hasFluid(i)) {
            return light;
        }
        // Example: light 0xAF (block 10, sky 15) under 5 blocks of fluid becomes 0xAA, and under
        // 20 blocks the sky nibble drops to 0. Only the low byte survives this path.
        final int depth = Math.max(0, data.heightFluid[i] - groundHeight(data, i));
        final int sky = Math.max(0, (light & 15) - depth);
        return (light & 0xF0) | sky;
    }

    /**
     * Deterministic world-space hash: stateless, so a cell's canopy
     * jitter and pick are stable across rebuilds and sector seams.
     */
    static int hash(final int x, final int z, final int salt) {
        // Multiplication wraps on overflow by Java int rules. The xor-shifts fold high bits into
        // the low bits that the later remainders use.
        int h = x * 0x27d4eb2d + z * 0x165667b1 + salt * 0x9e3779b9;
        h ^= h >>> 15;
        h *= 0x85ebca6b;
        h ^= h >>> 13;
        h *= 0xc2b2ae35;
        h ^= h >>> 16;
        return h;
    }

    /**
     * Signed vertical jitter for canopy tops, within
     * ±max(1, cellSize / 4); zero at level 0.
     */
    static int canopyJitter(final int x, final int z, final int level) {
        if (level == 0) {
            return 0;
        }
        final int amplitude = Math.max(1, (1 << level) / 4);
        // remainderUnsigned keeps the result non-negative even when the hash is negative, which %
        // would not. At level 3 the cell is 8 blocks, the amplitude is 2, and the jitter takes one
        // of the 5 values -2..2. At level 1 the amplitude rounds to 0 and is lifted to 1, and
        // level 2 gives 1, so both give -1..1. The salt level*31+7 never equals the plain level
        // salt used for the canopy pick, so jitter and pick don't share one hash value.
        return Integer.remainderUnsigned(hash(x, z, level * 31 + 7), 2 * amplitude + 1) - amplitude;
    }

    /**
     * Per-cell layer data for one sector at one detail level, each cell
     * {@code 2^level} blocks on a side. Heights are in absolute blocks
     * (no Y-bias), {@link #EMPTY} where a layer is absent.
     */
    static final class Grid {
        final int level;
        final int cell;
        final int size;
        final int originX;
        final int originZ;

        final int[] groundTop;
        final int[] groundColor;
        final int[] groundLight;
        final int[] groundMaterial;
        final int[] waterTop;
        final int[] waterColor;
        final int[] waterLight;
        final int[] waterMaterial;
        final int[] canopyTop;
        final int[] canopyBottom;
        /** The canopy's bottom when it sits above the floor, else {@link #EMPTY}. */
        final int[] canopyUnderside;
        final int[] canopyColor;
        final int[] canopyLight;
        final int[] canopyMaterial;

        /** Lowest ground just outside each sector border, indexed like {@link Side#VALUES}. */
        final int[][] groundBorder = new int[Side.VALUES.length][];
        /** Lowest visible surface just outside each sector border (bottom for water walls). */
        final int[][] visibleBorder = new int[Side.VALUES.length][];

        private Grid(final int sectorX, final int sectorZ, final int level) {
            this.level = level;
            // Level 0 gives 1-block cells, 256 per side; level 3 gives 8-block cells, 32 per side.
            cell = 1 << level;
            size = SECTOR_BLOCKS >> level;
            originX = sectorX * SECTOR_BLOCKS;
            originZ = sectorZ * SECTOR_BLOCKS;
            final int cells = size * size;
            groundTop = filled(cells);
            groundColor = new int[cells];
            groundLight = new int[cells];
            groundMaterial = new int[cells];
            waterTop = filled(cells);
            waterColor = new int[cells];
            waterLight = new int[cells];
            waterMaterial = new int[cells];
            canopyTop = filled(cells);
            canopyBottom = filled(cells);
            canopyUnderside = filled(cells);
            canopyColor = new int[cells];
            canopyLight = new int[cells];
            canopyMaterial = new int[cells];
        }

        private static int[] filled(final int cells) {
            final int[] out = new int[cells];
            Arrays.fill(out, EMPTY);
            return out;
        }

        static Grid build(final int sectorX, final int sectorZ,
                          final LodChunkData[] chunks,
                          final int level,
                          final LodColorSource colors) {
            final Grid g = new Grid(sectorX, sectorZ, level);
            for (int z = 0; z < g.size; z++) {
                for (int x = 0; x < g.size; x++) {
                    g.fillCell(chunks, x, z, colors);
                }
            }
            for (final Side side : Side.VALUES) {
                g.borderHeights(chunks, side);
            }
            return g;
        }

        // ------------------------------------------------------------------
        // Helpers shared by the per-layer wall builders.
        // ------------------------------------------------------------------

        /** Flat cell index from a wall run's line (row coordinate) and along (column coordinate). */
        int cellAt(final Side side, final int line, final int along) {
            // North and south walls run along x, with line as the z row. West and east walls run
            // along z, with line as the x column. Either way, runs merge along the wall.
            return side.alongX ? line * size + along : along * size + line;
        }

        /** Neighbouring cell across a side, {@code -1} past the border. */
        int neighbour(final Side side, final int line, final int along) {
            final int x = (side.alongX ? along : line) + side.dx;
            final int z = (side.alongX ? line : along) + side.dz;
            // Any neighbour off the sector gives -1; callers then read the border arrays.
            return x < 0 || x >= size || z < 0 || z >= size ? -1 : z * size + x;
        }

        /** Visible top (water layer falls back to terrain) of a cell, or {@link #EMPTY}. */
        int visibleTop(final int c) {
            return waterTop[c] != EMPTY ? waterTop[c] : groundTop[c];
        }

        // ------------------------------------------------------------------
        // Per-cell snapshot sampling.
        // ------------------------------------------------------------------

        private void fillCell(final LodChunkData[] chunks, final int cellX, final int cellZ, final LodColorSource colors) {
            final int c = cellZ * size + cellX;
            final int bx = cellX * cell;
            final int bz = cellZ * cell;

            // Cells are aligned to their size and at most 8 blocks wide, so every column of a cell
            // falls in the same chunk. The chunk is chosen once from the cell's corner, and the &
            // 15 indexing below depends on that.
            final LodChunkData data = chunks[LodDataStore.snapshotIndex(bx >> 4, bz >> 4)];
            if (data == null) {
                return;
            }
            int bestGround = EMPTY;
            int groundIndex = -1;
            int bestWater = EMPTY;
            int waterIndex = -1;
            int canopies = 0;
            for (int dz = 0; dz < cell; dz++) {
                for (int dx = 0; dx < cell; dx++) {
                    final int i = LodChunkData.index((bx + dx) & 15, (bz + dz) & 15);
                    if (!data.hasSurface(i)) {
                        continue;
                    }

                    final int ground = NativeLodMesher.groundHeight(data, i);
                    // Strict > keeps the first of equally high columns; the cell takes the highest
                    // ground of all its columns.
                    if (ground > bestGround) {
                        bestGround = ground;
                        groundIndex = i;
                    }
                    if (data.hasFluid(i) && data.heightFluid[i] > bestWater) {
                        bestWater = data.heightFluid[i];
                        waterIndex = i;
                    }
                    if (data.hasCanopy(i)) {
                        canopies++;
                    }
                }
            }

            if (groundIndex < 0) {
                return;
            }
            groundTop[c] = bestGround;
            // Columns without a solid block take the fluid's state and tint.
            final boolean floorless = data.heightSolid[groundIndex] == -32768;
            final int groundState = floorless ? data.fluidStateId[groundIndex] : data.blockStateId[groundIndex];
            final int groundTint = floorless ? data.fluidTint[groundIndex] : data.solidTint[groundIndex];
            // The base colour's top byte is dropped before the tint multiply.
            groundColor[c] = LodColors.multiply(colors.baseColor(groundState) & 0xFFFFFF, groundTint);
            groundLight[c] = NativeLodMesher.groundLight(data, groundIndex);
            // Floorless ground takes its colour from the fluid's state but gets material 0.
            groundMaterial[c] = floorless ? 0 : material(colors, groundState);

            int floor = bestGround;
            // Water comes from the highest fluid in the cell, possibly from a different column
            // than the ground. It is kept only when it stands above that ground, and it then
            // becomes the canopy's floor.
            if (waterIndex >= 0 && bestWater > bestGround) {
                waterTop[c] = bestWater;
                waterColor[c] = LodColors.multiply(colors.baseColor(data.fluidStateId[waterIndex]) & 0xFFFFFF,
                        data.fluidTint[waterIndex]);
                // Water keeps the full captured light.
                waterLight[c] = data.packedLight(waterIndex);
                waterMaterial[c] = 12;
                floor = bestWater;
            }
            fillCanopy(data, c, bx, bz, canopies, floor, colors);
        }

        /**
         * Reduce the canopy columns over one cell to a single solid blob.
         *
         * <p>At detail 0 the cell's own column is used. Coarser levels need
         * canopy over at least half the cell and pick one canopy column by
         * hash as the representative. The blob's top is jittered, its
         * thickness clamped to {@code minDepth}..{@link #MAX_CANOPY_DEPTH},
         * and its bottom kept at or above {@code floor}.
         */
        private void fillCanopy(final LodChunkData data, final int c, final int bx, final int bz,
                                final int canopies, final int floor, final LodColorSource colors) {
            int representative = -1;
            // World coordinates, so a given block gets the same jitter whichever sector meshes it.
            final int jitter = NativeLodMesher.canopyJitter(originX + bx, originZ + bz, level);
            final int minDepth;
            if (level == 0) {
                final int i = LodChunkData.index(bx & 15, bz & 15);
                if (data.hasCanopy(i)) {
                    representative = i;
                }
                minDepth = 1;
            } else {
                // Sparse canopy cells stay empty.
                if (canopies * 2 < cell * cell) {
                    return;
                }
                // The counting loop in fillCell and this search skip exactly the same columns (no
                // surface, or no canopy), so pick, which lies in 0..canopies-1, always lands on a
                // column. The half-coverage test above guarantees at least 2 canopies here, so the
                // remainder never divides by zero.
                int pick = Integer.remainderUnsigned(
                        NativeLodMesher.hash(originX + bx, originZ + bz, level), canopies);
                find:
                for (int dz = 0; dz < cell; dz++) {
                    for (int dx = 0; dx < cell; dx++) {
                        final int i = LodChunkData.index((bx + dx) & 15, (bz + dz) & 15);
                        if (!data.hasSurface(i) || !data.hasCanopy(i)) {
                            continue;
                        }
                        if (pick-- == 0) {
                            representative = i;
                            break find;
                        }
                    }
                }
                minDepth = MIN_CANOPY_DEPTH;
            }
            if (representative < 0) {
                return;
            }
            final int realTop = data.canopyTop[representative];
            // Canopies jittered down to the floor paint nothing.
            final int top = realTop + jitter;
            // Jitter can push the top to or below the floor; the cell then keeps no canopy.
            if (top <= floor) {
                return;
            }
            // A canopy 7 blocks thick becomes 4, and one block thick at level 1 or more becomes 2.
            // The bottom is then raised to the floor if needed, so the blob can end up thinner
            // than minDepth.
            final int depth = Math.clamp(realTop - data.canopyBottom[representative], minDepth, MAX_CANOPY_DEPTH);
            final int bottom = Math.max(top - depth, floor);
            final int state = data.canopyStateId[representative];
            canopyTop[c] = top;
            canopyBottom[c] = bottom;
            // A blob resting on the floor would have its underside coplanar with the ground or
            // water top, so no underside is stored.
            canopyUnderside[c] = bottom > floor ? bottom : EMPTY;
            canopyColor[c] = LodColors.multiply(colors.baseColor(state) & 0xFFFFFF,
                    data.canopyTint[representative]);
            canopyLight[c] = data.packedCanopyLight(representative);
            canopyMaterial[c] = material(colors, state);
        }

        /**
         * Lowest ground and visible heights of the block columns just
         * outside one sector side, one value per cell along that side,
         * {@link #EMPTY} where no column there has a surface.
         */
        private void borderHeights(final LodChunkData[] chunks, final Side side) {
            final int[] ground = new int[size];
            final int[] visible = new int[size];
            for (int k = 0; k < size; k++) {
                // Takes the lowest of the outside columns facing this cell, so the wall reaches
                // down to the lowest of them.
                int lowestGround = Integer.MAX_VALUE;
                int lowestVisible = Integer.MAX_VALUE;
                boolean any = false;
                for (int d = 0; d < cell; d++) {
                    final int along = k * cell + d;
                    // This samples one block past the edge, at -1 or 256. -1 >> 4 is -1 and -1 &
                    // 15 is 15, the last column of the chunk before. 256 >> 4 is 16 and 256 & 15
                    // is 0. Either way the read lands in the outer ring of the snapshot.
                    final int bx = side.alongX ? along : (side.dx < 0 ? -1 : SECTOR_BLOCKS);
                    final int bz = side.alongX ? (side.dz < 0 ? -1 : SECTOR_BLOCKS) : along;

                    final LodChunkData data = chunks[LodDataStore.snapshotIndex(bx >> 4, bz >> 4)];
                    if (data == null) {
                        continue;
                    }
                    final int i = LodChunkData.index(bx & 15, bz & 15);
                    if (!data.hasSurface(i)) {
                        continue;
                    }

                    any = true;
                    lowestGround = Math.min(lowestGround, NativeLodMesher.groundHeight(data, i));
                    lowestVisible = Math.min(lowestVisible, NativeLodMesher.visibleHeight(data, i));
                }
                // A cell with no surfaced column outside it gets EMPTY rather than the MAX_VALUE
                // start.
                ground[k] = any ? lowestGround : EMPTY;
                visible[k] = any ? lowestVisible : EMPTY;
            }
            groundBorder[side.ordinal()] = ground;
            visibleBorder[side.ordinal()] = visible;
        }

        /** Material id from the colour source, or 0 if it is not valid. */
        private static int material(final LodColorSource colors, final int stateId) {
            final int material = colors.material(stateId);
            return LodMaterial.isValid(material) ? material : 0;
        }
    }

    /**
     * Merges consecutive wall cells of one row with identical top, bottom,
     * colour, light and material into a single quad.
     */
    private static final class WallRuns {
        private final QuadWriter out;
        private final Side side;
        private final int cell;
        private final int alpha;

        private int line;
        private int start = -1;
        private int top;
        private int bottom;
        private int color;
        private int light;
        private int material;

        WallRuns(final QuadWriter out, final Side side, final int cell, final int alpha) {
            this.out = out;
            this.side = side;
            this.cell = cell;
            this.alpha = alpha;
        }

        void begin(final int line) {
            this.line = line;
            start = -1;
        }

        void cell(final int along, final boolean wall, final int top, final int bottom,
                  final int color, final int light, final int material) {
            // A broken run is flushed with along as its exclusive end, before a new run may start
            // at the same along.
            if (start >= 0 && (!wall || top != this.top || bottom != this.bottom
                    || color != this.color || light != this.light || material != this.material)) {
                flush(along);
            }
            if (wall && start < 0) {
                start = along;
                this.top = top;
                this.bottom = bottom;
                this.color = color;
                this.light = light;
                this.material = material;
            }
        }

        void end(final int size) {
            if (start >= 0) {
                flush(size);
            }
        }

        private void flush(final int to) {
            // bottom comes before top in side's parameters.
            out.side(side, line, start, to, bottom, top, color, alpha, light, material, cell);
            start = -1;
        }
    }

    /** Growable byte accumulator plus the Y range of its quads. */
    static final class QuadWriter {
        /**
         * Starts with room for 1024 quads, 64 KiB.
         */
        private ByteBuffer buffer = ByteBuffer.allocate(INITIAL_QUADS * QUAD_BYTES).order(ByteOrder.nativeOrder());
        private int quads;
        private int minY = Integer.MAX_VALUE;
        private int maxY = Integer.MIN_VALUE;

        void flat(final int x0, final int z0, final int x1, final int z1, final int y, final int rgb,
                         final int alpha, final int light, final int material, final boolean up) {
            reserve();
            if (up) {
                vertex(x0, y, z0, rgb, alpha, light, material, NORMAL_UP);
                vertex(x0, y, z1, rgb, alpha, light, material, NORMAL_UP);
                vertex(x1, y, z1, rgb, alpha, light, material, NORMAL_UP);
                vertex(x1, y, z0, rgb, alpha, light, material, NORMAL_UP);
            } else {
                // The underside lists its corners in the opposite rotation to the top, so the two
                // faces point opposite ways.
                vertex(x0, y, z0, rgb, alpha, light, material, NORMAL_DOWN);
                vertex(x1, y, z0, rgb, alpha, light, material, NORMAL_DOWN);
                vertex(x1, y, z1, rgb, alpha, light, material, NORMAL_DOWN);
                vertex(x0, y, z1, rgb, alpha, light, material, NORMAL_DOWN);
            }
            track(y, y);
        }

        void side(final Side side, final int line, final int from, final int to,
                         final int bottom, final int top, final int rgb, final int alpha,
                         final int light, final int material, final int cell) {
            final int n = side.normal;
            final int a0 = from * cell;
            final int a1 = to * cell;
            reserve();
            switch (side) {
                case NORTH -> {
                    // North walls sit on the cell's low-z edge and south walls on its high-z edge;
                    // west and east do the same in x.
                    final int z = line * cell;
                    vertex(a1, top, z, rgb, alpha, light, material, n);
                    vertex(a1, bottom, z, rgb, alpha, light, material, n);
                    vertex(a0, bottom, z, rgb, alpha, light, material, n);
                    vertex(a0, top, z, rgb, alpha, light, material, n);
                }
                case SOUTH -> {
                    final int z = (line + 1) * cell;
                    vertex(a0, top, z, rgb, alpha, light, material, n);
                    vertex(a0, bottom, z, rgb, alpha, light, material, n);
                    vertex(a1, bottom, z, rgb, alpha, light, material, n);
                    vertex(a1, top, z, rgb, alpha, light, material, n);
                }
                case WEST -> {
                    final int x = line * cell;
                    vertex(x, top, a0, rgb, alpha, light, material, n);
                    vertex(x, bottom, a0, rgb, alpha, light, material, n);
                    vertex(x, bottom, a1, rgb, alpha, light, material, n);
                    vertex(x, top, a1, rgb, alpha, light, material, n);
                }
                case EAST -> {
                    final int x = (line + 1) * cell;
                    vertex(x, top, a1, rgb, alpha, light, material, n);
                    vertex(x, bottom, a1, rgb, alpha, light, material, n);
                    vertex(x, bottom, a0, rgb, alpha, light, material, n);
                    vertex(x, top, a0, rgb, alpha, light, material, n);
                }
            }
            track(bottom, top);
        }

        int quads() {
            return quads;
        }

        /**
         * Combine both writers' output into the {@link LodMesh}: one
         * buffer, opaque quads first, water quads after.
         */
        static LodMesh finish(final int sectorX, final int sectorZ, final int level,
                              final QuadWriter opaque, final QuadWriter water) {
            final int total = opaque.quads + water.quads;
            final ByteBuffer out = ByteBuffer.allocate(total * QUAD_BYTES).order(ByteOrder.nativeOrder());
            // flip limits each source to its written bytes, so the output holds exactly total
            // quads.
            opaque.buffer.flip();
            out.put(opaque.buffer);
            water.buffer.flip();
            out.put(water.buffer);
            out.flip();
            // With no quads, the writers' Y bounds still hold their MAX/MIN start values, so 0, 0
            // is stored instead. When only one writer has quads, the other's start values lose in
            // min and max.
            if (total == 0) {
                return new LodMesh(sectorX, sectorZ, level, out, 0, 0, 0, 0);
            }
            return new LodMesh(sectorX, sectorZ, level, out, opaque.quads, water.quads,
                    Math.min(opaque.minY, water.minY), Math.max(opaque.maxY, water.maxY));
        }

        private void reserve() {
            // The buffer grows by doubling, and flip then put copies only the bytes written so
            // far. quads is counted here, so every reserve call must be followed by exactly four
            // vertex writes.
            if (buffer.remaining() < QUAD_BYTES) {
                final ByteBuffer grown = ByteBuffer.allocate(buffer.capacity() * 2).order(ByteOrder.nativeOrder());
                buffer.flip();
                grown.put(buffer);
                buffer = grown;
            }
            quads++;
        }

        private void track(final int low, final int high) {
            minY = Math.min(minY, low);
            maxY = Math.max(maxY, high);
        }

        private void vertex(final int x, final int y, final int z, final int rgb, final int alpha,
                                   final int light, final int material, final int normal) {
            // The long sum cannot overflow. Y -2048 maps to 0 and 63487 maps to 65535; values
            // above 32767 land in the short as negative signed numbers.
            buffer.putShort((short) x)
                    .putShort((short) Math.clamp((long) y + Y_BIAS, 0, 65535))
                    .putShort((short) z)
                    // Meta short: light in the low byte, padding high.
                    .putShort((short) (light & 255));
            // R, G and B come from bits 23..16, 15..8 and 7..0.
            buffer.put((byte) (rgb >> 16)).put((byte) (rgb >> 8)).put((byte) rgb).put((byte) alpha);
            buffer.put((byte) material).put((byte) normal).put((byte) 0).put((byte) 0);
        }
    }
}
