/*
 * Turns the world's noise settings into level-of-detail terrain tiles of 64 by 64 columns, where
 * level L samples every 2^L blocks and one extra column on each side serves as a neighbour for
 * gradients. A call takes a pooled Worker and finds each column's top by growing a vertical
 * density profile from the surface estimate. It then scans the solid runs below each top, trims
 * them with carver masks, and walks every column top-down through the world's material rule into a
 * TileBuilder, optionally decorating the result. Per-call scratch lives in the Worker's arrays,
 * indexed z * 66 + x, and sampleTerrain, carveColumns and buildColumns must run in that order
 * because each reads what the previous one filled. survey and probe rerun the same pipeline to
 * feed the feature catalog, with biomes taken from the local source, a shared cache or a server
 * grid.
 */
package net.calnolor.farlands.gen;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Interval;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.densityfunction.DensityBufferPool;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunctions;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensitySamplerSet;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.densityfunction.ScopedDensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.op.InterpolatedFunction;
import net.minecraft.world.level.levelgen.material.MaterialRuleContext;
import net.minecraft.world.level.levelgen.material.rule.MaterialRule;
import net.minecraft.world.level.levelgen.material.rule.RuleEvaluator;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.calnolor.farlands.Farlands;
import net.calnolor.farlands.lod.LodTile;
import net.calnolor.farlands.lod.Span;
import net.calnolor.farlands.lod.TileBuilder;
import net.calnolor.farlands.work.Slots;

import org.jspecify.annotations.Nullable;

/**
 * Generates LOD tiles from the world's noise settings: column tops are found from the
 * shaping density, solid runs below them are scanned, and surface materials are applied
 * through the world's own material rule.
 */
public final class NoiseTerrain implements TerrainSource {

    /** Sampled columns per tile side: 64 plus a one-column border on each side. */
    private static final int N = 66;

    /**
     * Side of the column groups in the corner search; the 66 columns split into eleven groups of
     * six, and each group shares one vertical search range taken from its surface estimates.
     */
    private static final int GROUP = 6;
    /**
     * Group side used when exact groups cannot follow world-aligned boundaries; the 66 columns
     * give six groups of eleven.
     */
    private static final int EXACT_GROUP = 11;
    /** Column span of one exact group, and how far below the lowest estimate a search starts. */
    private static final int EXACT_SPAN = 16;
    /** Groups narrower than this are merged into their neighbour. */
    private static final int EXACT_MIN = 4;
    private static final int TOPDOWN_LEVELS = 5;
    private static final int TOPDOWN_FIRST = 3;
    /** Blocks added below an exact profile each time some column has no top yet. */
    private static final int EXACT_CHUNK = 32;
    private static final int EXACT_FIRST = 16;
    /** Material depth for shallow builds. */
    private static final int SHALLOW_DEPTH = 2;
    /** Tallest material volume sampled in one piece. */
    private static final int VEIN_VOLUME_HEIGHT = 48;
    /**
     * Material rule depth for steps of one or two blocks; materialVolume also reaches this far,
     * plus two blocks, below the lowest column top.
     */
    private static final int MATERIAL_DEPTH = 8;
    /**
     * Material rule depth for steps coarser than two blocks.
     */
    private static final int COARSE_MATERIAL_DEPTH = 5;
    /** How many blocks an evaluation extends the profile each time some column is still rising. */
    private static final int GROW = 24;
    /** The most evaluations one group's rising profile may take. */
    private static final int GROW_ATTEMPTS = 48;
    /** Blocks above the highest surface estimate where the top-down search starts. */
    private static final int SEARCH_MARGIN = 8;
    /** Memo of snow support per below-block state. */
    private static final Map<BlockState, Boolean> SNOW_SUPPORT = new ConcurrentHashMap<>();
    private static final int STONE_BELOW = 64;
    /**
     * Most solid runs recorded below a column's top; each run takes a top and bottom pair in
     * Worker.runs.
     */
    private static final int MAX_RUNS = 8;
    /** Column group side of a run scan at coarse steps. */
    private static final int RUN_GROUP = 8;
    /**
     * Coarsest vertical step of the run scan, whatever the tile's horizontal step.
     */
    private static final int RUN_STEP_MAX = 16;
    private static final int SHAPE_DEPTH = 0;
    /** Highest level carved when the surface estimate is unknown. */
    private static final int CARVE_LEVEL = 2;

    /**
     * Noise state that every worker's samplers and climate sampler are created from.
     */
    private final RandomState randomState;
    private final BiomeSource biomeSource;

    /** The final shaping density. */
    private final DensityFunction exactDensity;
    /** The terrain shape with interpolations stripped, for column profiles. */
    private final DensityFunction cornerDensity;
    /** The terrain shape with interpolations kept, for steps of one cell. */
    private final DensityFunction coarseDensity;
    /** The density outside cells with interpolations stripped, for carving tops. */
    private final DensityFunction carvedDensity;
    /** The final density through the corner cache, for exact volumes. */
    private final DensityFunction exactCached;
    /** The stripped terrain shape used by the run scan. */
    private final DensityFunction shapeDensity;
    /**
     * Null when the carver set reports itself inactive, which makes carveColumns leave cut equal
     * to top.
     */
    private final @Nullable Carving carving;
    /**
     * Chunk surface level with interpolation stripped; its per-column value sets where each
     * top-down search begins and how far the first run-scan pass reaches.
     */
    private final DensityFunction surfaceEstimate;

    /**
     * True only when the estimate's range is a real interval with max above min; when false, every
     * search starts at the world top and run scans ignore the estimate.
     */
    private final boolean surfaceKnown;
    /**
     * Horizontal cell size: steps below it take the exact per-block path, a step equal to it uses
     * the coarse profile, and the lattices are aligned to it.
     */
    private final int cellXz;
    /**
     * Vertical cell size; corner profiles store one sample per cellY blocks, and every corner row
     * is a multiple of it.
     */
    private final int cellY;
    private final int minY;
    /**
     * Exclusive: the highest block is maxY - 1, which caps every profile search.
     */
    private final int maxY;
    private final int seaLevel;
    private final BlockState defaultBlock;
    private final BlockState defaultFluid;
    private final MaterialRule materialRule;
    private final WorldGenerationContext generationContext;
    /**
     * Passed to carving and to the material context, and the set that BiomeTable assigns ids to.
     */
    private final Set<Holder<Biome>> possibleBiomes;
    private final long zoomSeed;
    /**
     * Maps biome holders to the integer ids stored in spans.
     */
    private final BiomeIds biomeIds;

    /**
     * Null turns off decoration, the catalog and the stamper together.
     */
    private final @Nullable Vegetation vegetation;
    /**
     * When present, each tile requests a server biome grid, and biomes go through the per-worker
     * cache instead of the shared table.
     */
    private final @Nullable ServerBiomes serverBiomes;


    /**
     * The level's height view, handed to the eroded badlands surface extension.
     */
    private final LevelHeightAccessor heights;

    /** Whether the biome source's climate inputs do not depend on Y. */
    private final boolean climateColumns;
    /** The preliminary surface's interpolated input, or null when it could not be reduced. */
    private final @Nullable DensityFunction minSurfaceInput;
    /**
     * Horizontal lattice spacing of minSurfaceInput, or 0 when there is none; minSurface only
     * divides by it when the lattice exists.
     */
    private final int minSurfaceCell;
    /**
     * The per-worker climate cache has 1 << 12 = 4096 direct-mapped slots, each holding five
     * floats in climateValues.
     */
    private static final int CLIMATE_BITS = 12;
    private static final int CLIMATE_SLOTS = 4096;

    /**
     * Each generate, survey and probe call takes its own Worker and gives it back in a finally
     * block, so concurrent calls never share scratch arrays or samplers.
     */
    private final Slots<Worker> workers = new Slots<>(Worker::new);

    /** Null without vegetation. */
    private final @Nullable FeatureCatalog catalog;
    /**
     * The thread-local last result of the biome search tree, or null; when set, biome lookups
     * clear or seed it before each search.
     */
    private final @Nullable ThreadLocal<Object> biomeTies;
    /**
     * Climate values are quantised by dropping ten bits, giving cells 1024 units wide whose centre
     * lies at offset 512.
     */
    private static final int TIE_SHIFT = 10;
    /**
     * Stored in tieCandidates for cells whose search left no leaf, because a null from the map
     * already means the cell is not cached.
     */
    private static final Object NO_LEAF = new Object();

    /**
     * Marks every slot empty with Long.MIN_VALUE rather than 0, because 0 is the real key of the
     * column at qx 0, qz 0.
     */
    private static long[] filled(long[] keys) {
        Arrays.fill(keys, Long.MIN_VALUE);
        return keys;
    }

    /** Whether the function does not vary with Y. */
    private static boolean flat(DensityFunction c) {
        // Checked on each climate input before climateColumns lets biome lookups reuse cached
        // per-column values.
        return (c.domainAxes() & 2) == 0;
    }

    /**
     * Derives every density variant from one final density, so profiles, carving checks and run
     * scans all sample the same terrain.
     */
    public NoiseTerrain(GenWorld world, NoiseBasedChunkGenerator generator, BiomeIds biomeIds,
            @Nullable Vegetation vegetation) {
        NoiseGeneratorSettings settings = generator.generatorSettings().value();
        this.randomState = world.randomState;
        this.biomeSource = generator.getBiomeSource();

        // Clamped to the level so minY and maxY match the blocks the level can hold.
        NoiseSettings columns = settings.noiseSettings().clampToHeightAccessor(world.level);
        this.minY = columns.minY();
        this.maxY = columns.minY() + columns.height();
        this.seaLevel = settings.seaLevel();
        this.defaultBlock = settings.defaultBlock();
        this.defaultFluid = settings.defaultFluid();
        this.materialRule = settings.materialRule().value();

        // The final density that every other function below is rewritten from.
        this.exactDensity = EffectiveDensity.of(generator, world, settings.noiseRouter().finalDensity());
        // This stripper is kept because its found, cellXz and cellY fields, set during rewrite,
        // are read just below; the other rewrites use fresh instances.
        StripInterpolation stripper = new StripInterpolation();
        this.cornerDensity = StripCaves.terrainShape(stripper.rewrite(this.exactDensity));
        this.carvedDensity = new StripInterpolation().rewrite(StripCaves.outsideCells(this.exactDensity));
        // Exact volumes go through the corner cache, which sampleTerrain opens around sampleExact.
        this.exactCached = CornerCache.wrap(this.exactDensity);
        this.coarseDensity = StripCaves.terrainShape(this.exactDensity);
        this.shapeDensity = StripCaves.terrainShape(new StripInterpolation().rewrite(this.exactDensity));
        // The stripped interpolation's cell size, when it is a power of two; vanilla's otherwise.
        this.cellXz = stripper.found && Integer.bitCount(stripper.cellXz) == 1
                ? stripper.cellXz : 4;
        // A size that is not a power of two falls back; for example a found cellY of 12 has two
        // bits set, so 8 is used.
        this.cellY = stripper.found && Integer.bitCount(stripper.cellY) == 1
                ? stripper.cellY : 8;
        // With interpolation stripped, a single column can be sampled directly at any step instead
        // of through a cell.
        this.surfaceEstimate = new StripInterpolation().rewrite(
                settings.noiseRouter().chunkSurfaceLevel());
        Interval range = this.surfaceEstimate.range();
        // A range of NaI, or one whose max equals its min such as a constant, counts as unknown.
        this.surfaceKnown = !range.isNaI() && range.max() > range.min();
        this.generationContext = new WorldGenerationContext(generator, world.level);
        this.possibleBiomes = this.biomeSource.possibleBiomes();
        Carving carving = new Carving(generator, this.generationContext, world.seed, this.possibleBiomes);
        this.carving = carving.active() ? carving : null;
        // Reached by reflection; null for any other biome source or when the fields cannot be
        // read.
        this.biomeTies = tieMemory(this.biomeSource);
        NoiseRouter router = settings.noiseRouter();
        // Only multi-noise sources whose five climate inputs, depth aside, all ignore Y qualify;
        // columnBiome then samples those five once per column and only depth per lookup.
        this.climateColumns = this.biomeSource instanceof MultiNoiseBiomeSource
                && flat(router.temperature()) && flat(router.vegetation())
                && flat(router.continents()) && flat(router.erosion())
                && flat(router.ridges());

        // Unwrap holders to reach an interpolated preliminary surface and sample its input directly.
        DensityFunction constructed = randomState.surfaceSystem().preliminarySurfaceFunction();
        // Holder wrappers are unwrapped in a loop because they may nest.
        DensityFunction minSurface = constructed;
        while (minSurface instanceof DensityFunctions.HolderHolder h) {
            minSurface = h.function().value();
        }
        // Both cell sizes must be positive because minSurface divides and takes remainders by
        // minSurfaceCell; otherwise the preset is off and minSurfaceReady stays false.
        if (MaterialAccess.PRESET && minSurface instanceof InterpolatedFunction ip
                && ip.cellSizeXz() > 0 && ip.cellSizeY() > 0) {
            this.minSurfaceInput = ip.input();
            this.minSurfaceCell = ip.cellSizeXz();
        } else {
            this.minSurfaceInput = null;
            this.minSurfaceCell = 0;
        }
        // Seed for the step-1 biome zoom, derived from the world seed by BiomeManager.
        this.zoomSeed = BiomeManager.obfuscateSeed(world.seed);
        this.biomeIds = biomeIds;
        this.vegetation = vegetation;
        this.serverBiomes = world.serverBiomes;
        // The shared table exists only without server biomes: with them, answers depend on each
        // tile's grid, so every worker keeps its own cache and clears it per tile.
        this.sharedBiomes = serverBiomes == null ? new BiomeTable(possibleBiomes) : null;
        this.heights = world.level;
        // The catalog calls back into probe and survey to build tiles of its own.
        this.catalog = vegetation == null ? null : new FeatureCatalog(this::probe, this::survey);
        this.stamper = catalog == null ? null : new FeatureStamper(catalog, world.seed);
    }

    private final @Nullable FeatureStamper stamper;
    private final @Nullable BiomeTable sharedBiomes;

    /**
     * Returns an empty array without vegetation; otherwise the catalog's surveyed biomes for the
     * given tile count.
     */
    public int[] catalogBiomes(int surveyTiles) {
        FeatureCatalog catalog = this.catalog;
        return catalog == null ? new int[0] : catalog.surveyedBiomes(surveyTiles);
    }

    /**
     * Reports ready when there is no catalog, so callers never wait on one.
     */
    public boolean catalogReady(int biome) {
        FeatureCatalog catalog = this.catalog;
        return catalog == null || catalog.ready(biome);
    }

    /**
     * Calls kinds(biome, 0, 0) on the catalog and discards the answer; does nothing without
     * vegetation.
     */
    public void buildCatalog(int biome) {
        FeatureCatalog catalog = this.catalog;
        if (catalog != null) {
            catalog.kinds(biome, 0, 0);
        }
    }

    /**
     * Non-preview generation: materials use full depth, and the tile may be marked complete.
     */
    @Override
    public @Nullable LodTile generate(int level, int tx, int tz) {
        return generate(level, tx, tz, false);
    }

    @Override
    public @Nullable LodTile generate(int level, int tx, int tz, boolean preview) {
        // The finally block runs even when generation throws, so every call empties the worker's
        // server biome cache, collects its buffer pool and returns the worker.
        Worker w = this.workers.take();
        try {
            return generate(w, level, tx, tz, preview);
        } finally {
            if (this.serverBiomes != null) {
                w.biomeCache.clear();
            }
            w.pool.garbageCollect();
            this.workers.give(w);
        }
    }

    @Override
    public void trim() {
        this.workers.clear();
    }

    @Override
    public void close() {
        this.workers.clear();
    }

    /**
     * Builds one tile in a fixed order: start the server biome request, sample tops and runs,
     * carve, install the biome grid, build columns, then decorate. Sampling and carving read no
     * grid, so they run before the grid is awaited.
     */
    private LodTile generate(Worker w, int level, int tx, int tz, boolean preview) {
        // Entries left from an earlier tile were resolved against another grid, so they are
        // dropped first.
        if (this.serverBiomes != null) {
            w.biomeCache.clear();
        }
        CompletableFuture<BiomeGrid> pending = this.serverBiomes == null ? null
                : this.serverBiomes.request(level, tx, tz);
        // Level 2 with tx 1 gives step 4 and x0 = 1 * 64 * 4 - 4 = 252: column 0 at x 252 is the
        // west border, column 1 at 256 is the tile's first column, and column 65 at 512 is the
        // east border.
        int step = 1 << level;
        int x0 = tx * 64 * step - step;
        int z0 = tz * 64 * step - step;
        this.sampleTerrain(w, x0, z0, step);
        // Must follow sampleTerrain, which fills the top, bottom and runs that carving trims; the
        // level decides whether carving runs at all.
        this.carveColumns(w, x0, z0, step, level);
        // Installs the server grid for rawBiomes to consult, or null after a failure or timeout.
        w.grid = await(pending);
        // True when the request is still unfinished after await returned; this keeps the tile from
        // being marked complete.
        boolean biomesLate = pending != null && !pending.isDone();
        // Drops entries resolved before the grid was installed, so later lookups see it.
        if (this.serverBiomes != null) {
            w.biomeCache.clear();
        }
        LodTile tile;
        try {
            // Previews build with the shallow material depth.
            w.shallow = preview;
            boolean degraded = this.buildColumns(w, x0, z0, step, level, true);
            // The tile counts as complete only when biomes arrived in time, no material fallback
            // happened, and the build used full depth.
            LodTile base = w.builder.build(level, tx, tz, 0L, !biomesLate && !degraded && !w.shallow);
            Vegetation vegetation = this.vegetation;
            FeatureCatalog catalog = this.catalog;
            FeatureStamper stamper = this.stamper;
            // Without all three decoration parts, the bare tile is the result.
            if (vegetation == null || catalog == null || stamper == null) {
                return base;
            }
            try {
                tile = this.decorate(w, base, x0, z0, step, level, vegetation, catalog, stamper, preview);
            } catch (Throwable e) {
                // Fatal errors are rethrown; anything else falls back to the bare tile.
                Vegetation.rethrowFatal(e);
                // Failures are counted across all tiles; only the first three log a warning with
                // the stack trace, and later ones log at debug level.
                int failed = DECORATION_FAILURES.incrementAndGet();
                if (failed <= 3) {
                    Farlands.LOG.warn("Distant decoration failed for tile L{} {} {}, keeping bare terrain",
                            level, tx, tz, e);
                } else {
                    Farlands.LOG.debug("Distant decoration failed for tile L{} {} {}",
                            level, tx, tz, e);
                }
                // A complete bare tile is copied with complete set to false, because its
                // decoration is missing.
                return base.complete
                        ? new LodTile(base.level, base.tx, base.tz, base.offsets, base.spans, base.realMask, false)
                        : base;
            }
        } finally {
            // Clears the grid even on failure, so the worker's rawBiomes does not reuse it for the
            // next tile.
            w.grid = null;
        }
        return tile;
    }

    /**
     * A direct-mapped table of quart biomes shared by every worker, used when no server
     * biomes are involved. A slot stores its full tag, so a collision only evicts.
     */
    private static final class BiomeTable {
        /**
         * 2^21 slots; also the number of high hash bits that slot keeps.
         */
        private static final int BITS = 21;
        /**
         * Quart X and Z must lie in [-2^19, 2^19); after the offset, each takes 20 bits of the
         * tag.
         */
        private static final int XZ = 1 << (BITS - 2);
        /**
         * Quart Y must lie in [-256, 256), taking 9 bits after the offset.
         */
        private static final int Y = 256;
        /**
         * Opaque element access reads or writes each 64-bit slot whole across threads, so a reader
         * sees one put's tag and id together.
         */
        private static final VarHandle SLOTS = MethodHandles.arrayElementVarHandle(long[].class);
        /**
         * Each slot packs tag << 15 | id; 0 means empty, which no put can write because ids start
         * at 1.
         */
        private final long[] slots = new long[1 << BITS];
        private final List<Holder<Biome>> biomes;
        /**
         * Identity map from biome holder to its list index plus one.
         */
        private final Map<Holder<Biome>, Integer> index = new IdentityHashMap<>();

        BiomeTable(Set<Holder<Biome>> possible) {
            this.biomes = List.copyOf(possible);
            // Ids stop at 32766, so every id fits the low 15 bits; biomes past that are never
            // stored and are resolved again on every lookup.
            for (int i = 0; i < biomes.size() && i < 32766; i++) {
                index.put(biomes.get(i), i + 1);
            }
        }

        /**
         * Packs qx + 2^19 at bit 29, qz + 2^19 at bit 9 and qy + 256 in bits 0 to 8, a 49-bit
         * value that leaves 15 bits for the id; out-of-range cells return -1 so get and put skip
         * them.
         */
        private static long tag(int qx, int qy, int qz) {
            if (qx < -XZ || qx >= XZ || qz < -XZ || qz >= XZ || qy < -Y || qy >= Y) {
                return -1L;
            }
            return (long) (qx + XZ) << (BITS + 8)
                    | (long) (qz + XZ) << 9 | (qy + Y);
        }

        /**
         * Multiplies by the constant and keeps the top 21 bits, giving a slot in [0, 2^21).
         */
        private static int slot(long tag) {
            // Fibonacci hashing, keeping the high bits
            return (int) ((tag * 0x9E3779B97F4A7C15L) >>> (Long.SIZE - BITS));
        }

        /** @return null when the cell is not stored or out of range. */
        @Nullable Holder<Biome> get(int qx, int qy, int qz) {
            long tag = tag(qx, qy, qz);
            if (tag < 0L) {
                return null;
            }
            // Reads the slot once, so the tag and id come from the same write.
            long packed = (long) SLOTS.getOpaque(slots, slot(tag));
            // The unsigned shift recovers the stored tag even when its high bit set the long's
            // sign; a different tag means another cell owns the slot.
            if (packed == 0L || packed >>> 15 != tag) {
                return null;
            }
            // Stored ids are index plus one, so 1 maps back to biomes.get(0).
            return biomes.get((int) (packed & 0x7FFFL) - 1);
        }

        void put(int qx, int qy, int qz, Holder<Biome> biome) {
            long tag = tag(qx, qy, qz);
            Integer id = index.get(biome);
            // Out-of-range cells and biomes without an id are not cached.
            if (tag < 0L || id == null) {
                return;
            }
            // Overwrites unconditionally: the last cell hashed to a slot wins.
            SLOTS.setOpaque(slots, slot(tag), tag << 15 | id);
        }
    }

    /**
     * Shared by all instances and threads; counts decoration failures so that warnings can be
     * throttled.
     */
    private static final AtomicInteger DECORATION_FAILURES = new AtomicInteger();

    /** Loose clusters at most this tall count as cover. */
    private static final int COVER_HEIGHT = 2;
    /** Cover clusters within this gap are merged into the nearest non-cover cluster. */
    private static final int COVER_MERGE = 6;

    /**
     * Decorates a bare tile: previews at low levels are only stamped, low levels get real
     * features placed first, and every tile is finally stamped from the catalog.
     */
    private LodTile decorate(Worker w, LodTile bare, int x0, int z0, int step, int level,
            Vegetation vegetation, FeatureCatalog catalog, FeatureStamper stamper,
            boolean preview) {
        // Previews at levels 0 to 2 are only stamped and never marked complete. Other tiles at
        // levels 0 to 2 place real features first and hand the touched columns and chunks to the
        // stamper, and higher levels are only stamped.
        LodTile tile = bare;
        if (preview && level <= 2) {
            LodTile stamped = stamper.stamp(tile, null, null);
            return stamped.complete ? new LodTile(stamped.level, stamped.tx, stamped.tz,
                    stamped.offsets, stamped.spans, stamped.realMask, false) : stamped;
        }
        boolean[] touched = null;
        Map<PlacedFeature, LongOpenHashSet> realChunks = null;
        if (level <= 2) {
            // Features the catalog has observed in the biomes the stamper learns from this tile.
            Set<PlacedFeature> near = catalog.observedIn(stamper.learn(tile));
            BiomeIds ids = biomeIds;
            // Chooses which features are placed for real: at levels 0 and 1, those the catalog
            // reports as real-only; at level 2, those observed as rare nearby, or rare to the
            // vegetation and real-only.
            Vegetation.FeatureFilter rare = level < 2
                    ? (f, b, xs, zs) -> catalog.realOnly(ids.id(b), f, xs, zs)
                    : (f, b, xs, zs) -> catalog.observedRare(ids.id(b), f, xs, zs, near)
                            || vegetation.rare(f) && catalog.realOnly(ids.id(b), f, xs, zs);
            Vegetation.RealResult real1 = vegetation.decorateReal(tile, x0, z0, step, w.biomeManager, rare);
            touched = real1.touched();
            realChunks = real1.realChunks();
            tile = real1.tile();
        }
        // touched and realChunks stay null above level 2, where nothing was placed for real.
        return stamper.stamp(tile, touched, realChunks);
    }

    /**
     * Full sampling, including the solid runs below each top.
     */
    private void sampleTerrain(Worker w, int x0, int z0, int step) {
        sampleTerrain(w, x0, z0, step, true);
    }

    /** Without runs, every column is solid down to the bottom of the world. */
    private void sampleTerrain(Worker w, int x0, int z0, int step, boolean runs) {
        int n = N;
        // minSurface and estimate come first: the profile searches and the run scan read
        // w.estimates, and buildColumns reads w.minSurface.
        this.minSurface(w, x0, z0, step);
        this.estimate(w, x0, z0, step);

        // With cellXz 4, levels 0 and 1 (steps 1 and 2) take the exact branch, and level 2 and
        // above take the corner branch.
        if (step < this.cellXz) {
            // Steps finer than a cell sample the exact density per block.
            w.cornerCache.begin(x0, z0, x0 + n * step, z0 + n * step);
            // The corner cache is opened over the tile's extent before exact sampling and closed
            // in finally, even when sampling throws.
            try {
                this.sampleExact(w, x0, z0, step);
            } finally {
                w.cornerCache.end();
            }
        } else {
            // Corner profiles are followed by carve, which lowers tops against carvedDensity; the
            // exact branch has no such pass.
            this.sampleCorners(w, x0, z0, step);
            this.carve(w, x0, z0, step);
        }

        // Without runs, bottoms are reset to the world bottom and run counts to zero, so values
        // from an earlier tile on this worker cannot leak in.
        if (runs) {
            this.scanRuns(w, x0, z0, step);
        } else {
            Arrays.fill(w.bottom, this.minY);
            Arrays.fill(w.runCount, 0);
        }

        int sea = this.seaLevel;
        for (int i = 0; i < n * n; i++) {
            int top = w.top[i];
            // Columns topping out below sea level are flooded to sea level unless the default
            // fluid is air; top 40 with sea level 63 gives fluidTop 63, while top 70 or an empty
            // column gives MIN_VALUE.
            w.fluidTop[i] = top != Integer.MIN_VALUE && top < sea && !this.defaultFluid.isAir()
                    ? sea : Integer.MIN_VALUE;
        }
    }

    /**
     * The multi-noise search tree's remembered last result, read by reflection, or null
     * when the source has none or it cannot be reached.
     */
    private static @Nullable ThreadLocal<Object> tieMemory(BiomeSource source) {
        // Only multi-noise sources are searched for this memory.
        if (!(source instanceof MultiNoiseBiomeSource)) {
            return null;
        }
        try {
            // Path: the source's parameters(), that list's index field, then the tree's lastResult
            // field, each opened with setAccessible.
            Method parameters =
                    MultiNoiseBiomeSource.class.getDeclaredMethod("parameters");
            parameters.setAccessible(true);
            Object list = parameters.invoke(source);
            Field index =
                    Climate.ParameterList.class.getDeclaredField("index");
            index.setAccessible(true);
            Object tree = index.get(list);
            Field last = tree.getClass().getDeclaredField("lastResult");
            last.setAccessible(true);
            Object memory = last.get(tree);
            // Accepted only when the field really holds a ThreadLocal.
            return memory instanceof ThreadLocal<?> thread ? (ThreadLocal<Object>) thread : null;
        } catch (ReflectiveOperationException | RuntimeException error) {
            Farlands.LOG.debug("Biome search memory not reachable", error);
            return null;
        }
    }

    /** Fills {@code layer} with the top biome of each tile column, or -1 for empty columns. */
    private void survey(int level, int tx, int tz, int[] layer) {
        // Builds a cheap tile for the catalog: no run scan, so columns are solid to the world
        // bottom; no carving, because Integer.MAX_VALUE exceeds every carving level; shallow
        // materials and no snow cover.
        Worker w = this.workers.take();
        try {
            int step = 1 << level;
            int x0 = tx * 64 * step - step;
            int z0 = tz * 64 * step - step;
            this.sampleTerrain(w, x0, z0, step, false);
            this.carveColumns(w, x0, z0, step, Integer.MAX_VALUE);
            // Set only around the build and reset after it, because the worker is reused by later
            // calls.
            w.shallow = true;
            this.buildColumns(w, x0, z0, step, level, false);
            w.shallow = false;
            // Built as incomplete; only its spans are read.
            LodTile tile = w.builder.build(level, tx, tz, 0L, false);
            for (int z = 0; z < 64; z++) {
                for (int x = 0; x < 64; x++) {
                    // -1 marks empty columns; otherwise the biome of the column's first span.
                    layer[z * 64 + x] = tile.count(x, z) == 0 ? -1
                            : Span.biome(tile.spans[tile.first(x, z)]);
                }
            }
        } finally {
            if (this.serverBiomes != null) {
                w.biomeCache.clear();
            }
            w.pool.garbageCollect();
            this.workers.give(w);
        }
    }

    /** Builds the level-0 tile around a block and reports its biome columns and captured features. */
    private void probe(int blockX, int blockZ, FeatureCatalog.Sink sink) {
        // Needs vegetation to place features; returns without reporting anything otherwise.
        Vegetation placer = this.vegetation;
        if (placer == null) {
            return;
        }
        Worker w = this.workers.take();
        try {
        int step = 1;
        // floorDiv maps negative blocks to the right tile: blockX -1 gives tx -1 and x0 = -65.
        int tx = Math.floorDiv(blockX, 64);
        int tz = Math.floorDiv(blockZ, 64);
        int x0 = tx * 64 - step;
        int z0 = tz * 64 - step;
        this.sampleTerrain(w, x0, z0, step);
        // Level 0, so carving applies whenever it is active.
        this.carveColumns(w, x0, z0, step, 0);
        // Full material depth, unlike survey, because real features are placed on this ground.
        w.shallow = false;
        this.buildColumns(w, x0, z0, step, 0, false);
        LodTile tile = w.builder.build(0, tx, tz, 0L, true);
        // Columns per top biome, split by whether the top span is dry or fluid
        Int2IntOpenHashMap dry = new Int2IntOpenHashMap();
        Int2IntOpenHashMap wet = new Int2IntOpenHashMap();
        for (int z = 0; z < 64; z++) {
            for (int x = 0; x < 64; x++) {
                if (tile.count(x, z) == 0) {
                    continue;
                }
                long span = tile.spans[tile.first(x, z)];
                // The first span is the column's top; a top with a fluid state counts as wet.
                BlockState top = Block.stateById(Span.state(span));
                (top.getFluidState().isEmpty() ? dry : wet).addTo(Span.biome(span), 1);
            }
        }
        // Biomes seen dry, wet or both; Int2IntOpenHashMap.get returns its default 0 for a biome
        // present in only one map.
        IntOpenHashSet seen = new IntOpenHashSet(dry.keySet());
        seen.addAll(wet.keySet());
        for (int biome : seen) {
            sink.columns(biome, dry.get(biome), wet.get(biome));
        }
        // Each placed feature instance comes back with the cells it changed and its placement
        // record, and capture turns it into templates.
        placer.probe(tile, x0, z0, w.biomeManager,
                (PlacedFeature feature, int kind,
                        LongArrayList cells, LodGenLevel lod) ->
                        capture(tile, feature, kind, cells, lod, sink));
        } finally {
            if (this.serverBiomes != null) {
                w.biomeCache.clear();
            }
            w.pool.garbageCollect();
            this.workers.give(w);
        }
    }

    /** Splits one instance's changed cells into connected blobs, merges loose cover into
     *  nearby blobs, and captures a template for each blob anchored on known ground. */
    private void capture(LodTile tile, PlacedFeature feature, int kind,
            LongArrayList cells, LodGenLevel lod,
            FeatureCatalog.Sink sink) {
        // open holds the cells not yet assigned to a blob; removing a cell marks it visited.
        LongOpenHashSet open = new LongOpenHashSet(cells);
        List<LongArrayList> blobs = new ArrayList<>();
        LongArrayList frontier = new LongArrayList();
        for (int seedIndex = 0; seedIndex < cells.size(); seedIndex++) {
            // At most 256 blobs per instance; the remaining cells are ignored.
            if (blobs.size() >= 256) {
                break;
            }
            long seed = cells.getLong(seedIndex);
            // Cells already taken by an earlier blob are skipped.
            if (!open.remove(seed)) {
                continue;
            }
            LongArrayList blob = new LongArrayList();
            frontier.clear();
            frontier.add(seed);
            // Fills over all 26 neighbours and stops at 8192 cells; cells still in the frontier at
            // that point were already removed from open and join no blob.
            while (!frontier.isEmpty() && blob.size() < 8192) {
                // Pops from the end, so the fill is depth-first.
                long cell = frontier.removeLong(frontier.size() - 1);
                blob.add(cell);
                int x = BlockPos.getX(cell);
                int y = BlockPos.getY(cell);
                int z = BlockPos.getZ(cell);
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        for (int dx = -1; dx <= 1; dx++) {
                            long near = BlockPos.asLong(x + dx, y + dy, z + dz);
                            if (open.remove(near)) {
                                frontier.add(near);
                            }
                        }
                    }
                }
            }
            blobs.add(blob);
        }
        int blobN = blobs.size();
        boolean[] inCover = new boolean[blobN];
        long[] anchorAt = new long[blobN];
        int[][] extremes = new int[blobN][];
        for (int b = 0; b < blobN; b++) {
            LongArrayList blob = blobs.get(b);
            int boxx0 = Integer.MAX_VALUE;
            int boxz0 = Integer.MAX_VALUE;
            int boxx1 = Integer.MIN_VALUE;
            int boxz1 = Integer.MIN_VALUE;
            int miny = Integer.MAX_VALUE;
            int maxy = Integer.MIN_VALUE;
            // A blob stays loose while every generated non-air block in it is a loose block; cells
            // with no generated state do not count.
            boolean loose = true;
            // The anchor becomes the first lowest cell met in blob order.
            long anchor = blob.getLong(0);
            for (int i = 0; i < blob.size(); i++) {
                long cell = blob.getLong(i);
                boxx0 = Math.min(boxx0, BlockPos.getX(cell));
                boxx1 = Math.max(boxx1, BlockPos.getX(cell));
                boxz0 = Math.min(boxz0, BlockPos.getZ(cell));
                boxz1 = Math.max(boxz1, BlockPos.getZ(cell));
                miny = Math.min(miny, BlockPos.getY(cell));
                maxy = Math.max(maxy, BlockPos.getY(cell));
                if (BlockPos.getY(cell) < BlockPos.getY(anchor)) {
                    anchor = cell;
                }
                BlockState generated = lod.placed.get(cell);
                if (loose && generated != null && !generated.isAir()
                        && !FeatureStamper.loose(Block.getId(generated))) {
                    loose = false;
                }
            }
            // Cover is a loose blob at most two layers tall: cells at y 70 and 71 give 71 - 70 = 1
            // < 2.
            inCover[b] = loose && maxy - miny < COVER_HEIGHT;
            anchorAt[b] = anchor;
            extremes[b] = new int[] {boxx0, boxz0, boxx1, boxz1};
        }
        // Attach each cover blob to the nearest non-cover blob within the merge gap
        boolean[] joined = new boolean[blobN];
        // Each cover blob joins the non-cover blob whose bounding box is nearest by the larger of
        // its X and Z gaps, within COVER_MERGE; on a tie the earlier blob wins, and the target
        // keeps its own anchor and box.
        for (int c = 0; c < blobN; c++) {
            if (!inCover[c]) {
                continue;
            }
            int nearest = -1;
            int nearestGap = COVER_MERGE + 1;
            for (int o = 0; o < blobN; o++) {
                if (inCover[o]) {
                    continue;
                }
                // The box gap along X is zero or negative when the ranges overlap: cover on x
                // 10..12 and a blob on 15..20 give max(15 - 12, 10 - 20) = 3.
                int gapx = Math.max(extremes[o][0] - extremes[c][2],
                        extremes[c][0] - extremes[o][2]);
                int gapz = Math.max(extremes[o][1] - extremes[c][3],
                        extremes[c][1] - extremes[o][3]);
                int gap = Math.max(gapx, gapz);
                // Starting nearestGap at COVER_MERGE + 1 admits gaps up to COVER_MERGE.
                if (gap < nearestGap) {
                    nearestGap = gap;
                    nearest = o;
                }
            }
            // Cover blobs with no neighbour in range stay separate and are captured on their own.
            if (nearest >= 0) {
                blobs.get(nearest).addAll(blobs.get(c));
                joined[c] = true;
            }
        }
        for (int b = 0; b < blobN; b++) {
            if (joined[b]) {
                continue;
            }
            LongArrayList blob = blobs.get(b);
            long anchor = anchorAt[b];
            int anchorX = BlockPos.getX(anchor);
            int anchorZ = BlockPos.getZ(anchor);
            // Anchor position relative to the tile's origin, where -1 and 64 are the border
            // columns.
            int tileX = anchorX - tile.originX();
            int tileZ = anchorZ - tile.originZ();
            // Anchors outside the tile and its border have no column facts
            if (tileX < -1 || tileZ < -1 || tileX > 64 || tileZ > 64) {
                continue;
            }
            // Walks the anchor column's spans from the top: the first fluid span sets the fluid
            // top, and the first dry span gives the ground top and the floor block.
            int base = tile.first(tileX, tileZ);
            int groundTop = Integer.MIN_VALUE;
            int fluidTop = Integer.MIN_VALUE;
            Block floor = Blocks.AIR;
            for (int i = 0; i < tile.count(tileX, tileZ); i++) {
                long column = tile.spans[base + i];
                BlockState top = Block.stateById(Span.state(column));
                if (top.getFluidState().isEmpty()) {
                    groundTop = Span.top(column);
                    floor = top.getBlock();
                    break;
                }
                if (fluidTop == Integer.MIN_VALUE) {
                    fluidTop = Span.top(column);
                }
            }
            // The structural root decides where the template sits: 2 with no ground, 0 on ground,
            // 1 on a fluid surface.
            int lowest = BlockPos.getY(anchor);
            int structuralRoot;
            int baseY;
            if (groundTop == Integer.MIN_VALUE) {
                // no ground in the column
                structuralRoot = 2;
                baseY = 0;
            } else if (lowest <= groundTop + 2 || (fluidTop != Integer.MIN_VALUE && lowest <= fluidTop + 1)) {
                // With ground top 60 and fluid top 63, a lowest cell at 63 is within fluidTop + 1
                // and at least fluidTop - 1, so it sits on the fluid at base 63. One at 61 is
                // within groundTop + 2 but below 62, so it sits on ground at base 60, and one at
                // 66 is skipped.
                if (fluidTop != Integer.MIN_VALUE && lowest >= fluidTop - 1) {
                    structuralRoot = 1;   // seated on the fluid top
                    baseY = fluidTop;
                } else {
                    structuralRoot = 0;
                    baseY = groundTop;
                }
            } else {
                continue;                 // floats above the ground and fluid
            }
            // The buried check is made only for templates rooted on ground.
            FeatureTemplate template = FeatureTemplate.capture(
                    blob, lod, anchorX, anchorZ, baseY,
                    structuralRoot == 0 && buried(tile, blob));
            // capture may decline a blob, which then yields no instance.
            if (template == null) {
                continue;
            }
            // Empty anchor columns borrow a nearby biome.
            int surfaceBiome = tile.count(tileX, tileZ) > 0
                    ? Span.biome(tile.spans[base]) : Vegetation.nearBiome(tile, tileX, tileZ);
            // The final flag tells the sink that the ground lies under fluid.
            sink.instance(feature, kind, surfaceBiome, structuralRoot, floor,
                    fluidTop != Integer.MIN_VALUE && groundTop != Integer.MIN_VALUE
                            && fluidTop > groundTop, template);
        }
    }

    /** Whether at least three quarters of the blob's cells lie below the top of their
     *  column's first dry span. */
    private static boolean buried(LodTile tile, LongArrayList blob) {
        // Cells outside the tile and its border, or over empty columns, add to the blob size but
        // never to beneath.
        int beneath = 0;
        for (int i = 0; i < blob.size(); i++) {
            long cell = blob.getLong(i);
            int x = BlockPos.getX(cell) - tile.originX();
            int z = BlockPos.getZ(cell) - tile.originZ();
            if (x < -1 || z < -1 || x > 64 || z > 64
                    || tile.count(x, z) == 0) {
                continue;
            }
            int base = tile.first(x, z);
            // Fluid spans are passed over, so the first dry span decides.
            for (int k = 0; k < tile.count(x, z); k++) {
                long column = tile.spans[base + k];
                if (!Block.stateById(Span.state(column)).getFluidState().isEmpty()) {
                    continue;   // fluid is not ground
                }
                // Span tops are exclusive, so a cell below the top lies inside that span or under
                // it.
                if (BlockPos.getY(cell) < Span.top(column)) {
                    beneath++;
                }
                break;
            }
        }
        // Integer form of three quarters: 6 of 8 cells gives 24 >= 24, true; 5 of 8 gives 20,
        // false.
        return beneath * 4 >= blob.size() * 3;
    }

    private static @Nullable BiomeGrid await(@Nullable CompletableFuture<@Nullable BiomeGrid> pending) {
        // No request is made without server biomes.
        if (pending == null) {
            return null;
        }
        try {
            // Wait a bounded time for server biomes; without them the local source answers.
            return pending.get(5, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag and carries on with local biomes.
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException | TimeoutException failure) {
            // A failed or slow request also falls back to local biomes.
            return null;
        }
    }

    /**
     * Samples the preliminary surface input per column: directly when the columns sit on
     * its lattice, otherwise bilinearly between lattice corners.
     */
    private void minSurface(Worker w, int x0, int z0, int step) {
        // Cleared first, so a missing lattice leaves buildColumns without a preset minimum
        // surface.
        w.minSurfaceReady = false;
        DensitySampler.Bound lattice = w.minSurfaceLattice;
        if (lattice == null) {
            return;
        }
        int spacing = this.minSurfaceCell;
        // The direct path needs every column on the lattice, for example spacing 4, step 8, and x0
        // and z0 multiples of 4.
        if (step % spacing == 0
                && Math.floorMod(x0, spacing) == 0 && Math.floorMod(z0, spacing) == 0) {
            DensityVolume block = new DensityVolume(N, 1, N, x0, 0, z0, step, 1, step);
            try (ScopedDensityBuffer values = lattice.sampleVolume(block)) {
                for (int x = 0; x < N; x++) {
                    for (int z = 0; z < N; z++) {
                        // Stored as z * N + x, matching the other column arrays.
                        w.minSurface[z * N + x] = values.get(block.indexUnchecked(x, 0, z));
                    }
                }
            }
            w.minSurfaceReady = true;
            return;
        }
        // Otherwise samples the lattice corners around the tile and blends them; the + 2 in the
        // sizes gives each column a corner to its east and south.
        int maxOffset = (N - 1) * step;
        int cornerX = Math.floorDiv(x0, spacing) * spacing;
        int cornerZ = Math.floorDiv(z0, spacing) * spacing;
        // With spacing 4, step 1 and x0 -1: cornerX is -4 and columns = (-1 + 65 + 4) / 4 + 2 =
        // 19; the last column has sampleX 68 and gridX 17, and reads gridX + 1 = 18.
        int columns = (x0 + maxOffset - cornerX) / spacing + 2;
        int rows = (z0 + maxOffset - cornerZ) / spacing + 2;
        DensityVolume corners = new DensityVolume(columns, 1, rows, cornerX, 0, cornerZ,
                spacing, 1, spacing);
        try (ScopedDensityBuffer values = lattice.sampleVolume(corners)) {
            for (int z = 0; z < N; z++) {
                int sampleZ = z0 + z * step - cornerZ;
                int gridZ = sampleZ / spacing;
                int subZ = sampleZ - gridZ * spacing;
                for (int x = 0; x < N; x++) {
                    int sampleX = x0 + x * step - cornerX;
                    int gridX = sampleX / spacing;
                    int subX = sampleX - gridX * spacing;
                    float a = values.get(corners.indexUnchecked(gridX, 0, gridZ));
                    // Columns exactly on a corner take its value without reading neighbours.
                    if (subX == 0 && subZ == 0) {
                        w.minSurface[z * N + x] = a;
                        continue;
                    }
                    float b = values.get(corners.indexUnchecked(gridX + 1, 0, gridZ));
                    float c = values.get(corners.indexUnchecked(gridX, 0, gridZ + 1));
                    float d = values.get(corners.indexUnchecked(gridX + 1, 0, gridZ + 1));
                    // With the Y fraction 0 and the upper layer copying the lower, lerp3 reduces
                    // to bilinear blending in X and Z.
                    w.minSurface[z * N + x] = Mth.lerp3(
                            subX / (float) spacing, 0.0f, subZ / (float) spacing, a,
                            b, a, b, c, d, c, d);
                }
            }
        }
        w.minSurfaceReady = true;
    }

    private void estimate(Worker w, int x0, int z0, int step) {
        int n = N;
        // Below one cell per step, only the cell corners are sampled and then blended; otherwise
        // each column is sampled directly.
        if (step < this.cellXz) {
            this.estimateLattice(w, x0, z0, step);
            return;
        }
        DensityVolume block = new DensityVolume(n, 1, n, x0, 0, z0, step, 1, step);
        try (ScopedDensityBuffer values = w.estimate.sampleVolume(block)) {
            for (int z = 0; z < n; z++) {
                for (int x = 0; x < n; x++) {
                    w.estimates[z * n + x] = values.get(block.indexUnchecked(x, 0, z));
                }
            }
        }
    }

    /**
     * Fills starts with 0, 11, 22, 33, 44, 55 and the sentinel 66, and returns six groups.
     */
    private int fixedGroups(int[] starts) {
        int count = 0;
        for (int i = 0; i < N; i += EXACT_GROUP) {
            starts[count++] = i;
        }
        starts[count] = N;
        return count;
    }

    /**
     * Cuts groups where the world coordinate is a multiple of 16 * step, so boundaries fall at the
     * same world positions in every tile; starts[count] holds the sentinel N.
     */
    private int exactGroups(int origin, int step, int[] starts) {
        int span = EXACT_SPAN * step;
        // Spans that are not whole cells fall back to fixed groups.
        if (span % this.cellXz != 0) {
            return this.fixedGroups(starts);
        }
        int count = 0;
        starts[count++] = 0;
        // With step 1 and origin 255, boundaries fall at i = 1, 17, 33, 49 and 65.
        for (int i = 1; i < N; i++) {
            if (Math.floorMod(origin + i * step, span) == 0) {
                starts[count++] = i;
            }
        }
        // A first group narrower than four columns merges into the next: dropping 1 leaves 0, 17,
        // 33, 49, 65.
        if (count > 1 && starts[1] < EXACT_MIN) {
            System.arraycopy(starts, 2, starts, 1, count - 2);
            count--;
        }
        // A last group narrower than four merges into the previous one: 66 - 65 = 1, so 65 is
        // dropped, leaving groups 0-16, 17-32, 33-48 and 49-65.
        if (count > 1 && N - starts[count - 1] < EXACT_MIN) {
            count--;
        }
        starts[count] = N;
        return count;
    }

    private void estimateLattice(Worker w, int x0, int z0, int step) {

        int n = N;
        int cl = this.cellXz;
        int maxOffset = (n - 1) * step;
        int cornerX = Math.floorDiv(x0, cl) * cl;
        int cornerZ = Math.floorDiv(z0, cl) * cl;
        // Corner counts round up and add one: cell 4, step 1 and x0 -1 give cornerX -4 and
        // floorDiv(71, 4) + 1 = 18 corners; the last column, at local 68, has gridX 17, and gridX1
        // clamps to 17 with fraction 0.
        int columns = Math.floorDiv(x0 + maxOffset - cornerX + cl - 1, cl) + 1;
        int rows = Math.floorDiv(z0 + maxOffset - cornerZ + cl - 1, cl) + 1;
        DensityVolume corners = new DensityVolume(columns, 1, rows, cornerX, 0, cornerZ, cl, 1, cl);
        try (ScopedDensityBuffer values = w.estimate.sampleVolume(corners)) {
            for (int z = 0; z < n; z++) {
                int z0Local = z0 + z * step - cornerZ;
                int gridZ = z0Local / cl;
                // Clamped so a column exactly on the last corner row reuses that row; its fraction
                // is then 0.
                int gridZ1 = Math.min(rows - 1, gridZ + 1);
                float dz = (z0Local - gridZ * cl) / (float) cl;
                for (int x = 0; x < n; x++) {
                    int x0Local = x0 + x * step - cornerX;
                    int gridX = x0Local / cl;
                    int gridX1 = Math.min(columns - 1, gridX + 1);
                    float dx = (x0Local - gridX * cl) / (float) cl;
                    float v00 = values.get(corners.indexUnchecked(gridX, 0, gridZ));
                    float v10 = values.get(corners.indexUnchecked(gridX1, 0, gridZ));
                    float v01 = values.get(corners.indexUnchecked(gridX, 0, gridZ1));
                    float v11 = values.get(corners.indexUnchecked(gridX1, 0, gridZ1));
                    // Blends along X first, then along Z.
                    float west = v00 + (v10 - v00) * dx;
                    float east = v01 + (v11 - v01) * dx;
                    w.estimates[z * n + x] = west + (east - west) * dz;
                }
            }
        }
    }

    private void sampleExact(Worker w, int x0, int z0, int step) {
        int n = N;
        // Group boundaries are computed per axis and combined into a grid of groups.
        int groupsX = this.exactGroups(x0, step, w.startsX);
        int groupsZ = this.exactGroups(z0, step, w.startsZ);
        for (int gz = 0; gz < groupsZ; gz++) {
            for (int gx = 0; gx < groupsX; gx++) {
                int startX = w.startsX[gx];
                int startZ = w.startsZ[gz];
                int spanX = w.startsX[gx + 1] - startX;
                int spanZ = w.startsZ[gz + 1] - startZ;
                float groupMin = Float.MAX_VALUE;
                float groupMax = -Float.MAX_VALUE;
                for (int z = 0; z < spanZ; z++) {
                    for (int x = 0; x < spanX; x++) {
                        float estimate = w.estimates[(startZ + z) * n + startX + x];
                        groupMin = Math.min(groupMin, estimate);
                        groupMax = Math.max(groupMax, estimate);
                    }
                }
                // The search starts eight blocks above the group's highest estimate, capped at the
                // top block.
                int top = Math.min(this.maxY - 1, (int) Math.ceil(groupMax) + SEARCH_MARGIN);
                // Falls back to the world top when the estimate is unknown, or when sixteen blocks
                // below the lowest estimate already lies above the start, as with estimates above
                // the world height.
                if (!this.surfaceKnown || Math.max(this.minY, (int) Math.floor(groupMin) - EXACT_SPAN) > top) {
                    top = this.maxY - 1;
                }
                this.exactTopDown(w, x0, z0, step, startX, startZ, spanX, spanZ, top);
            }
        }
    }

    private void exactTopDown(Worker w, int x0, int z0, int step, int startX, int startZ,
            int spanX, int spanZ, int start) {
        // The first slab covers the start and about EXACT_SPAN blocks below it, down to a
        // cell-aligned bottom.
        int top = start;
        int bottom = Math.max(this.minY, this.alignDown(top - EXACT_SPAN));
        this.sampleExactRange(w, x0, z0, step, startX, startZ, spanX, spanZ, bottom, top);
        // Grow the profile upward while any column is still solid at its top.
        for (int attempt = 0; attempt < GROW_ATTEMPTS; attempt++) {
            // Only the highest sampled row is checked: a positive value there means the true top
            // lies higher.
            boolean solidTop = false;
            for (int z = 0; z < spanZ && !solidTop; z++) {
                for (int x = 0; x < spanX && !solidTop; x++) {
                    float density =
                            w.profile[((startZ + z) * N + startX + x) * (w.height + 1) + top - this.minY];
                    if (density > 0.0f) {
                        solidTop = true;
                    }
                }
            }
            if (!solidTop || top >= this.maxY - 1) {
                break;
            }
            // Each growth step adds GROW blocks above the old top; after GROW_ATTEMPTS steps,
            // columns still solid at the last row get that row plus one as their top.
            int newTop = Math.min(this.maxY - 1, top + GROW);
            this.sampleExactRange(w, x0, z0, step, startX, startZ, spanX, spanZ, top + 1, newTop);
            top = newTop;
        }
        // Then extend it downward until every column has found its top.
        while (true) {
            // Set when some column has no positive sample in the range taken so far.
            boolean ground = false;
            for (int z = 0; z < spanZ; z++) {
                for (int x = 0; x < spanX; x++) {
                    int index = (startZ + z) * N + startX + x;
                    int column = index * (w.height + 1);
                    int columnTop = Integer.MIN_VALUE;
                    // The column top is the block above the highest positive sample, so a solid
                    // sample at 69 gives top 70.
                    for (int y = top; y >= bottom; y--) {
                        if (w.profile[column + y - this.minY] > 0.0f) {
                            columnTop = y + 1;
                            break;
                        }
                    }
                    w.top[index] = columnTop;
                    // Records how far down the exact profile reaches, for solidDown and scanSlab.
                    w.profileLow[index] = bottom;
                    if (columnTop == Integer.MIN_VALUE) {
                        ground = true;
                    }
                }
            }
            // Stops when every column has a top or the world bottom has been sampled; columns
            // still without a top stay MIN_VALUE, meaning empty.
            if (!ground || bottom <= this.minY) {
                return;
            }
            // Extends down by at least EXACT_CHUNK + 1 blocks to a cell-aligned bottom; bottom 48
            // with cellY 8 gives alignDown(15) = 8 and samples 8..47.
            int nextBottom = Math.max(this.minY, this.alignDown(bottom - EXACT_CHUNK - 1));
            this.sampleExactRange(w, x0, z0, step, startX, startZ, spanX, spanZ, nextBottom, bottom - 1);
            bottom = nextBottom;
        }
    }

    /**
     * Samples blocks minY..maxY inclusive for one group into profile; these parameters shadow the
     * world's bounds, and this.minY still places each row in the column slot.
     */
    private void sampleExactRange(Worker w, int x0, int z0, int step, int startX, int startZ,
            int spanX, int spanZ, int minY, int maxY) {

        int n = N;
        int spanY = maxY - minY + 1;
        // Empty or inverted ranges sample nothing.
        if (spanY <= 0) {
            return;
        }
        DensityVolume block =
                new DensityVolume(spanX, spanY, spanZ, x0 + startX * step, minY, z0 + startZ * step, step, 1, step);
        try (ScopedDensityBuffer values = w.exact.sampleVolume(block)) {
            for (int z = 0; z < spanZ; z++) {
                for (int x = 0; x < spanX; x++) {
                    int index = (startZ + z) * n + startX + x;
                    int column = index * (w.height + 1) + minY - this.minY;
                    for (int y = 0; y < spanY; y++) {
                        w.profile[column + y] = values.get(block.indexUnchecked(x, y, z));
                    }
                }
            }
        }
    }

    private void sampleCorners(Worker w, int x0, int z0, int step) {
        int n = N;
        // At exactly one cell per step, columns sit on cell corners and use the coarse function
        // with interpolation kept; coarser steps use the stripped corner function.
        DensitySampler.Bound profiler = step == this.cellXz ? w.coarse : w.corner;
        for (int gz = 0; gz < n; gz += GROUP) {
            for (int gx = 0; gx < n; gx += GROUP) {
                int spanX = Math.min(GROUP, n - gx);
                int spanZ = Math.min(GROUP, n - gz);
                float groupMin = Float.MAX_VALUE;
                float groupMax = -Float.MAX_VALUE;
                for (int z = 0; z < spanZ; z++) {
                    for (int x = 0; x < spanX; x++) {
                        float estimate = w.estimates[(gz + z) * n + gx + x];
                        groupMin = Math.min(groupMin, estimate);
                        groupMax = Math.max(groupMax, estimate);
                    }
                }
                // Same start rule as sampleExact, but aligned down to cell rows.
                int top = this.alignDown(Math.min(this.maxY - 1, (int) Math.ceil(groupMax) + SEARCH_MARGIN));
                if (!this.surfaceKnown || this.alignDown(Math.max(this.minY, (int) Math.floor(groupMin) - EXACT_SPAN)) > top) {
                    top = this.alignDown(this.maxY - 1);
                }
                this.cornersTopDown(w, profiler, x0, z0, step, gx, gz, spanX, spanZ, top);
            }
        }
    }

    private void cornersTopDown(Worker w, DensitySampler.Bound profiler, int x0, int z0, int step,
            int gx, int gz, int spanX, int spanZ, int startTop) {

        int n = N;
        // Corner rows are indexed from the cell-aligned world bottom, one profile slot per cellY
        // blocks.
        int alignedMin = this.alignDown(this.minY);
        int top = startTop;
        // The first slab covers three corner rows: top 96 with cellY 8 samples rows 80, 88 and 96.
        int bottom = Math.max(alignedMin, top - 2 * this.cellY);
        this.sampleCornerRange(w, profiler, x0, z0, step, gx, gz, spanX, spanZ, bottom, top);
        // Grow the profile upward while any column is still solid at its top.
        for (int attempt = 0; attempt < GROW_ATTEMPTS; attempt++) {
            boolean solidTop = false;
            for (int z = 0; z < spanZ && !solidTop; z++) {
                for (int x = 0; x < spanX && !solidTop; x++) {
                    float density = w.profile[((gz + z) * n + gx + x) * (w.height + 1)
                            + (top - alignedMin) / this.cellY];
                    if (density > 0.0f) {
                        solidTop = true;
                    }
                }
            }
            // Stops growing once another row would reach maxY.
            if (!solidTop || top + this.cellY >= this.maxY) {
                break;
            }
            int newTop = this.alignDown(Math.min(this.maxY - 1, top + GROW));
            this.sampleCornerRange(w, profiler, x0, z0, step, gx, gz, spanX, spanZ, top + this.cellY, newTop);
            top = newTop;
        }
        while (true) {
            boolean ground = false;
            for (int z = 0; z < spanZ; z++) {
                for (int x = 0; x < spanX; x++) {
                    int index = (gz + z) * n + gx + x;
                    // cornerTop turns each column's rows into a block-level top.
                    w.top[index] = this.cornerTop(w, index * (w.height + 1), bottom, top);
                    w.profileLow[index] = bottom;
                    if (w.top[index] == Integer.MIN_VALUE) {
                        ground = true;
                    }
                }
            }
            if (!ground || bottom <= alignedMin) {
                return;
            }
            // Extends down five cells at a time, sampling the rows below the old bottom.
            int nextBottom = Math.max(alignedMin, bottom - 5 * this.cellY);
            this.sampleCornerRange(w, profiler, x0, z0, step, gx, gz, spanX, spanZ, nextBottom, bottom - this.cellY);
            bottom = nextBottom;
        }
    }

    /** The first block above the highest solid corner, interpolated within its cell. */
    private int cornerTop(Worker w, int column, int bottom, int top) {

        // Rows are read from the top down; above holds the density of the previous, higher row.
        int alignedMin = this.alignDown(this.minY);
        float above = Float.NaN;
        for (int y = top; y >= bottom; y -= this.cellY) {
            float density = w.profile[column + (y - alignedMin) / this.cellY];
            if (density > 0.0f) {
                if (Float.isNaN(above)) {
                    // A positive top row has no crossing to interpolate, so the top is placed one
                    // cell higher, capped at maxY.
                    return Math.min(this.maxY, y + this.cellY);
                }
                // Linear zero crossing between this row and the one above: cellY 8, density 0.3 at
                // y 64 and -0.1 at 72 give ceil(0.3 * 8 / 0.4) - 1 = 5, so the top is 64 + 5 + 1 =
                // 70, where the density reaches zero.
                int offset = (int) Math.ceil(density * this.cellY / (density - above)) - 1;
                return Math.max(this.minY, y + Math.max(0, Math.min(this.cellY - 1, offset)) + 1);
            }
            above = density;
        }
        // No positive row: the column is empty within this range.
        return Integer.MIN_VALUE;
    }

    /**
     * Samples corner rows minY..maxY, which must be cell-aligned, into the column slots; the first
     * slab above gives spanY = (96 - 80) / 8 + 1 = 3.
     */
    private void sampleCornerRange(Worker w, DensitySampler.Bound profiler, int x0, int z0, int step,
            int gx, int gz, int spanX, int spanZ, int minY, int maxY) {
        int n = N;
        int spanY = (maxY - minY) / this.cellY + 1;
        if (spanY <= 0) {
            return;
        }
        int base = this.alignDown(this.minY);
        DensityVolume block = new DensityVolume(
                spanX, spanY, spanZ, x0 + gx * step, minY, z0 + gz * step, step, this.cellY, step);
        try (ScopedDensityBuffer values = profiler.sampleVolume(block)) {
            for (int z = 0; z < spanZ; z++) {
                for (int x = 0; x < spanX; x++) {
                    int index = (gz + z) * n + gx + x;
                    int column = index * (w.height + 1) + (minY - base) / this.cellY;
                    for (int y = 0; y < spanY; y++) {
                        w.profile[column + y] = values.get(block.indexUnchecked(x, y, z));
                    }
                }
            }
        }
    }

    /**
     * Lowers column tops where the carved density is below the uncarved profile at the
     * top cell, searching down for the next solid corner.
     */
    private void carve(Worker w, int x0, int z0, int step) {

        // For each column, compares the uncarved profile at the top's cell row with carvedDensity
        // there; if carving removed density, it searches down the carved function for the next
        // solid corner and re-interpolates the top.
        int n = N;
        int base = this.alignDown(this.minY);
        for (int index = 0; index < n * n; index++) {
            int top = w.top[index];
            if (top == Integer.MIN_VALUE || top <= this.minY) {
                continue;
            }
            int x = x0 + (index % n) * step;
            int z = z0 + (index / n) * step;
            // The corner row holding the top block: top 70 with cellY 8 gives row 64.
            int cellY = this.alignDown(top - 1);
            float raw = w.profile[index * (w.height + 1) + (cellY - base) / this.cellY];
            float carved = w.carved.sampleValue(x, cellY, z);
            // No removal at that corner leaves the top as it is.
            if (carved >= raw) {
                continue;
            }
            float aboveValue = w.carved.sampleValue(x, cellY + this.cellY, z);
            float belowDepth = carved;
            int lowerCell = cellY;
            // Walks down at most GROW cell rows while the carved density stays non-positive,
            // keeping aboveValue as the row just above belowDepth, and never goes below the
            // aligned world bottom.
            for (int steps = 0; belowDepth <= 0.0f && lowerCell - this.cellY >= base && steps++ < GROW;
                    lowerCell -= this.cellY, belowDepth = w.carved.sampleValue(x, lowerCell, z)) {
                aboveValue = belowDepth;
            }
            // No solid corner within the walk keeps the original top.
            if (belowDepth <= 0.0f) {
                continue;
            }
            // Same crossing formula as cornerTop, applied to the carved values.
            int offset = (int) Math.ceil(belowDepth * this.cellY / (belowDepth - aboveValue)) - 1;
            w.top[index] = Math.max(this.minY, lowerCell + Math.max(0, Math.min(this.cellY - 1, offset)) + 1);
        }
    }

    /**
     * With cellY 8, step 1 scans every 8 blocks, step 32 every 16.
     */
    private int runStep(int step) {
        // never finer than one cell, never coarser than RUN_STEP_MAX
        return Math.max(this.cellY, Math.min(step, RUN_STEP_MAX));
    }

    /** Scans each column below its top for the solid runs beneath it. */
    private void scanRuns(Worker w, int x0, int z0, int step) {
        int n = N;
        int scanStep = this.runStep(step);
        Arrays.fill(w.bottom, this.minY);
        Arrays.fill(w.runCount, 0);
        // minY rounded up to a scan row: minY -60 with scanStep 8 gives -56.
        int alignedMin = Math.floorDiv(this.minY + scanStep - 1, scanStep) * scanStep;

        // The exact path scans the whole 66-column tile as one group; corner paths use 8-column
        // groups, the last of which is two columns wide.
        int group = step < this.cellXz ? N : RUN_GROUP;
        for (int gz = 0; gz < n; gz += group) {
            for (int gx = 0; gx < n; gx += group) {
                int spanX = Math.min(group, n - gx);
                int spanZ = Math.min(group, n - gz);
                boolean active = false;

                for (int z = 0; z < spanZ; z++) {
                    for (int x = 0; x < spanX; x++) {
                        int index = (gz + z) * n + gx + x;
                        int top = w.top[index];
                        // Every column starts inside the solid below its top, with no sample above
                        // it yet.
                        w.scanSolid[index] = true;
                        w.scanAbove[index] = Float.NaN;
                        w.scanTop[index] = top;
                        // Columns without a top, or with a top at the world bottom, are never
                        // scanned.
                        w.scanSkip[index] = top == Integer.MIN_VALUE || top <= this.minY;
                        if (!w.scanSkip[index]) {
                            // With a known surface estimate, the first pass scans only down to it.
                            int limit = alignedMin;
                            // With a known estimate, the first pass stops at the estimate rounded
                            // down to a scan row; 71.3 with scanStep 8 gives 64.
                            float estimate = w.estimates[index];
                            if (this.surfaceKnown && !Float.isNaN(estimate)) {
                                limit = Math.max(alignedMin,
                                        Math.floorDiv((int) Math.floor(estimate) - 0, scanStep) * scanStep);
                            }
                            w.scanLimit[index] = limit;
                            // Also skipped, and so left solid to the world bottom: columns whose
                            // first row is already below the limit, and exact-path columns whose
                            // profile is solid all the way down to it.
                            if (Math.floorDiv(top - 1, scanStep) * scanStep < limit
                                    || (this.surfaceKnown && step < this.cellXz && this.solidDown(w, index, limit))) {
                                w.scanSkip[index] = true;
                            } else {
                                active = true;
                            }
                        }
                    }
                }
                // Groups with no column to scan sample nothing.
                if (!active) {
                    continue;
                }

                // Scan down to the limit; columns left open there are scanned to the bottom.
                if (this.scanSlab(w, x0, z0, step, gx, gz, spanX, spanZ, scanStep, false)) {
                    // The second call scans below the limit only for columns that ended the first
                    // pass in air; its return value is not used.
                    this.scanSlab(w, x0, z0, step, gx, gz, spanX, spanZ, scanStep, true);
                }


                for (int z = 0; z < spanZ; z++) {
                    for (int x = 0; x < spanX; x++) {
                        int index = (gz + z) * n + gx + x;
                        // Columns still inside solid after both passes reach the world bottom, so
                        // their open bottom, or their last run's bottom, becomes minY.
                        if (w.top[index] == Integer.MIN_VALUE || w.top[index] <= this.minY
                                || !w.scanSolid[index]) {
                            continue;
                        }
                        if (w.runCount[index] == 0) {
                            w.bottom[index] = this.minY;
                        } else {
                            w.runs[(index * MAX_RUNS + w.runCount[index] - 1) * 2 + 1] = this.minY;
                        }
                    }
                }
            }
        }
    }

    /** Whether the exact profile is solid from the column top down to the floor. */
    private boolean solidDown(Worker w, int index, int floor) {
        // Without exact samples down to the floor nothing can be shown, so the answer is false.
        if (w.profileLow[index] > floor) {
            return false;
        }
        int column = index * (w.height + 1);
        for (int y = w.top[index] - 1; y >= floor; y--) {
            if (w.profile[column + y - this.minY] <= 0.0f) {
                return false;
            }
        }
        return true;
    }

    /**
     * Scans one column group either from the top down to the scan limit, or below the
     * limit down to the bottom; returns whether some column ended open above the bottom.
     */
    private boolean scanSlab(Worker w, int x0, int z0, int step, int gx, int gz,
            int spanX, int spanZ, int scanStep, boolean voidArea) {

        int n = N;
        int alignedMin = Math.floorDiv(this.minY + scanStep - 1, scanStep) * scanStep;
        int originX = x0 + gx * step;
        int originZ = z0 + gz * step;
        int cellX = this.cellXz;
        // Columns on the horizontal cell lattice can be sampled one to one.
        boolean directStride = step % cellX == 0
                && Math.floorMod(originX, cellX) == 0
                && Math.floorMod(originZ, cellX) == 0;
        // With fact, exact also holds when corner-profile rows match scan rows; stored samples
        // then stand in for new ones at and above profileLow.
        boolean fact = directStride && step >= cellX;
        // The corner profile can be reused where scan rows coincide with its rows.
        boolean exact = fact && scanStep % this.cellY == 0;
        int alignedBase = this.alignDown(this.minY);

        // The first loop finds one Y range that covers every scanned column, so a single volume
        // serves the whole group.
        int minTop = Integer.MAX_VALUE;
        int maxTop = Integer.MIN_VALUE;
        for (int z = 0; z < spanZ; z++) {
            for (int x = 0; x < spanX; x++) {
                int index = (gz + z) * n + gx + x;
                if (w.scanSkip[index] || (voidArea && (w.scanSolid[index]
                        || w.scanLimit[index] <= alignedMin))) {
                    continue;
                }
                // cursor is the lowest row and floor the highest: the first pass runs from the
                // top's row down to the limit, the void pass from one row below the limit down to
                // the aligned bottom.
                int cursor = voidArea ? alignedMin : w.scanLimit[index];
                int floor = voidArea ? w.scanLimit[index] - scanStep
                        : Math.floorDiv(w.top[index] - 1, scanStep) * scanStep;
                // Rows at or above profileLow come from the profile, so the volume only needs the
                // rows below it.
                if (exact) {
                    floor = Math.min(floor,
                            Math.floorDiv(w.profileLow[index] - 1, scanStep) * scanStep);
                }
                // Columns with nothing left to sample do not widen the range.
                if (floor < cursor) {
                    continue;
                }
                minTop = Math.min(minTop, cursor);
                maxTop = Math.max(maxTop, floor);
            }
        }
        // Rows in the range, both ends aligned to scanStep: -64 to 48 at step 16 gives 8.
        int volumeTop = maxTop >= minTop ? (maxTop - minTop) / scanStep + 1 : 0;
        // Unaligned groups sample the cell lattice and interpolate between its corners.
        int volumeX0 = directStride ? originX : Math.floorDiv(originX, cellX) * cellX;
        int volumeZ0 = directStride ? originZ : Math.floorDiv(originZ, cellX) * cellX;
        // Off-lattice groups sample the cell lattice from a floored origin, sized to leave a
        // corner east and south of every column: step 2, cell 4, origin 126 and 66 columns give
        // origin 124 and floorDiv(132, 4) + 2 = 35 corners.
        int volumeSizeX = directStride ? spanX : Math.floorDiv(originX + (spanX - 1) * step - volumeX0, cellX) + 2;
        int volumeSizeZ = directStride ? spanZ : Math.floorDiv(originZ + (spanZ - 1) * step - volumeZ0, cellX) + 2;
        int volumeStep = directStride ? step : cellX;

        boolean open = false;
        DensityVolume block = volumeTop > 0
                ? new DensityVolume(volumeSizeX, volumeTop, volumeSizeZ,
                volumeX0, minTop, volumeZ0, volumeStep, scanStep, volumeStep)
                : null;
        // No volume is sampled when every column is served by the profile or has no rows.
        try (ScopedDensityBuffer buffer = block != null ? w.shape.sampleVolume(block) : null) {
            for (int z = 0; z < spanZ; z++) {
                int sampleZ = originZ + z * step - volumeZ0;
                int gridZ = directStride ? z : sampleZ / cellX;
                float dz = directStride ? 0.0f : (sampleZ - gridZ * cellX) / (float) cellX;
                for (int x = 0; x < spanX; x++) {
                    int index = (gz + z) * n + gx + x;
                    if (w.scanSkip[index]
                            || (voidArea && (w.scanSolid[index] || w.scanLimit[index] <= alignedMin))) {
                        continue;
                    }
                    int sampleX = originX + x * step - volumeX0;
                    int gridX = directStride ? x : sampleX / cellX;
                    float dx = directStride ? 0.0f : (sampleX - gridX * cellX) / (float) cellX;
                    int column = index * (w.height + 1);
                    int cursorTop = voidArea ? w.scanLimit[index] - scanStep
                            : Math.floorDiv(w.top[index] - 1, scanStep) * scanStep;
                    int floor = voidArea ? alignedMin : w.scanLimit[index];
                    // Walks from the highest row down; the void pass starts one row below where
                    // the first pass stopped, so scanAbove links the two passes for interpolation.
                    for (int y = cursorTop; y >= floor; y -= scanStep) {
                        float density;
                        if (exact && y >= w.profileLow[index]) {
                            density = w.profile[column + (y - alignedBase) / this.cellY];
                        } else if (buffer != null && y >= minTop && y <= maxTop) {
                            int gridY = (y - minTop) / scanStep;
                            if (directStride) {
                                density = buffer.get(block.indexUnchecked(gridX, gridY, gridZ));
                            } else {
                                float v000 = buffer.get(
                                        block.indexUnchecked(gridX, gridY, gridZ));
                                float v100 = buffer.get(
                                        block.indexUnchecked(gridX + 1, gridY, gridZ));
                                float v010 = buffer.get(
                                        block.indexUnchecked(gridX, gridY, gridZ + 1));
                                float v110 = buffer.get(
                                        block.indexUnchecked(gridX + 1, gridY, gridZ + 1));
                                // Blends along X, then along Z, at the sample row.
                                float v00 = v000 + (v100 - v000) * dx;
                                float v01 = v010 + (v110 - v010) * dx;
                                density = v00 + (v01 - v00) * dz;
                            }
                        } else {
                            // Rows served by neither source are not fed to scanStep.
                            continue;
                        }
                        this.scanStep(w, index, y, density, scanStep);
                        // A negative count marks an overflowed run buffer and ends this column's
                        // scan.
                        if (w.runCount[index] < 0) {
                            break;
                        }
                    }
                    if (w.runCount[index] < 0) {
                        // the run buffer overflowed: keep its full count
                        w.runCount[index] = MAX_RUNS;
                    } else if (!w.scanSolid[index] && w.scanLimit[index] > alignedMin) {
                        // Open when the column is in air and rows remain below its limit.
                        open = true;
                    }
                }
            }
        }
        return open;

    }

    /** Advances one column's scan by one sample, closing or opening solid runs. */
    private void scanStep(Worker w, int index, int y, float density, int step) {
        // State machine per column: inside solid, a non-positive sample closes the run; in air, a
        // positive sample opens a new one.
        float above = w.scanAbove[index];
        if (w.scanSolid[index]) {
            if (density <= 0.0f) {
                // Without a previous sample, the run ends just above this row; otherwise underside
                // interpolates the crossing.
                int bottom = Float.isNaN(above) ? y + 1 : underside(y, density, above, step);
                // Clamped so every run keeps at least one block below its top.
                bottom = Math.min(bottom, w.scanTop[index] - 1);
                int count = w.runCount[index];
                // A count of 0 means the solid below the column top, whose bottom has its own
                // array.
                if (count == 0) {
                    w.bottom[index] = bottom;
                } else {
                    w.runs[(index * MAX_RUNS + count - 1) * 2 + 1] = bottom;
                }
                w.scanSolid[index] = false;
            }
        } else if (density > 0.0f) {
            // upperside interpolates the new run's top; with no previous sample, the whole row
            // counts.
            int top = Float.isNaN(above) ? y + 1 : upperside(y, density, above, step);
            int count = w.runCount[index];
            // Once all MAX_RUNS slots are used, the next run cannot be stored.
            if (count >= MAX_RUNS) {
                // out of run slots: the last run extends to the bottom and the scan stops
                w.runs[(index * MAX_RUNS + MAX_RUNS - 1) * 2 + 1] = this.minY;
                w.scanSolid[index] = false;
                // -1 tells scanSlab to stop this column and restore the count to MAX_RUNS.
                w.runCount[index] = -1;
                return;
            }
            w.runs[(index * MAX_RUNS + count) * 2] = top;
            // The bottom stays minY until a lower non-positive sample closes the run.
            w.runs[(index * MAX_RUNS + count) * 2 + 1] = this.minY;
            w.runCount[index] = count + 1;
            // scanTop feeds the clamp that keeps each run at least one block tall.
            w.scanTop[index] = top;
            w.scanSolid[index] = true;
        }
        // Kept for the next, lower sample's interpolation.
        w.scanAbove[index] = density;
    }

    private void carveColumns(Worker w, int x0, int z0, int step, int maxRunLevel) {
        // cut = top below carved blocks, bottom = first uncarved block from below.
        // Without carving, cut is a copy of top.
        System.arraycopy(w.top, 0, w.cut, 0, N * N);
        Carving carving = this.carving;
        // Carving runs only up to level 1 with a known estimate, or level 2 otherwise; survey
        // passes Integer.MAX_VALUE and never carves.
        if (carving == null || maxRunLevel > (this.surfaceKnown ? 1 : CARVE_LEVEL)) {
            return;
        }
        // Carving.mask receives a biome function that answers per chunk, from the chunk's minimum
        // corner at quart Y 0, using the local source.
        Function<ChunkPos, Holder<Biome>> biomes = chunk -> w.localBiomes.getNoiseBiome(
                QuartPos.fromBlock(chunk.getMinBlockX()), 0,
                QuartPos.fromBlock(chunk.getMinBlockZ()));
        // The mask is reused while consecutive columns stay in one chunk.
        long cachedChunk = Long.MIN_VALUE;
        Carving.Mask carve = null;
        for (int index = 0; index < N * N; index++) {
            int top = w.top[index];
            if (top == Integer.MIN_VALUE || top <= this.minY) {
                continue;
            }
            int x = x0 + (index % N) * step;
            int z = z0 + (index / N) * step;
            long chunkKey = ChunkPos.pack(x >> 4, z >> 4);
            if (chunkKey != cachedChunk) {
                carve = carving.mask(x >> 4, z >> 4, biomes);
                cachedChunk = chunkKey;
            }
            // A null mask leaves the column uncut.
            if (carve == null) {
                continue;
            }
            int bottom = w.bottom[index];
            int carved = top;
            // Lowers the cut through carved blocks below the top, never past the bottom: top 70
            // with 69 and 68 carved gives cut 68.
            while (carved - 1 >= bottom && carve.carved(x, carved - 1, z)) {
                carved--;
            }
            w.cut[index] = carved;
            // Bottoms at the world bottom stay there; raised bottoms move up through carved
            // blocks.
            if (bottom > this.minY) {
                while (bottom < carved && carve.carved(x, bottom, z)) {
                    bottom++;
                }
                w.bottom[index] = bottom;
            }
            // Runs are carved the same way from both ends.
            for (int side = 0; side < Math.max(0, w.runCount[index]); side++) {
                int rb = (index * MAX_RUNS + side) * 2;
                int runTop = w.runs[rb];
                int runBot = w.runs[rb + 1];
                while (runTop - 1 >= runBot && carve.carved(x, runTop - 1, z)) {
                    runTop--;
                }
                if (runBot > this.minY) {
                    while (runBot < runTop && carve.carved(x, runBot, z)) {
                        runBot++;
                    }
                }
                w.runs[rb] = runTop;
                // Clamped so a fully carved run ends with equal top and bottom and adds nothing
                // when built.
                w.runs[rb + 1] = Math.min(runBot, runTop);
            }
        }
    }

    /**
     * Lowest solid block of a run: density bottom <= 0 at y and above > 0 at y + step cross at y +
     * t; step 8 with -0.2 and 0.6 gives t = 2 and a result of 43, capped at y + step.
     */
    private static int underside(int y, float bottom, float above, int step) {
        double t = (double) -bottom * step / (above - bottom);
        return Math.min(y + step, (int) Math.floor(y + t) + 1);
    }

    /**
     * The block above a run's top, worked as in cornerTop: step 8 with 0.3 at y and -0.1 above
     * gives y + 6.
     */
    private static int upperside(int y, float bottom, float above, int step) {
        int caution = (int) Math.ceil((double) bottom * step / (bottom - above)) - 1;
        return y + Math.max(0, Math.min(step - 1, caution)) + 1;
    }

    /**
     * Rounds down for negative values too: -60 with cellY 8 gives -64.
     */
    private int alignDown(int y) {
        return Math.floorDiv(y, this.cellY) * this.cellY;
    }

    /** Adds the spans of a column reshaped by the frozen-ocean surface, merging equal blocks. */
    private void addIceberg(TileBuilder b, SurfaceColumn column, int top, int fluid,
                            boolean frozen, int biome, int ice, int water) {
        // Walks from the highest placed block, or the top fluid row, down to top, merging equal
        // consecutive blocks into spans.
        int runBlock = Integer.MIN_VALUE;
        int runHigh = 0;
        for (int y = Math.max(column.high(), fluid - 1); y >= top; y--) {
            BlockState generated = column.placed(y);
            // Unplaced rows become ice on the top fluid row of a frozen column, water below the
            // fluid top, and nothing above it.
            int block = generated != null ? Block.getId(generated)
                    : y < fluid ? (y == fluid - 1 && frozen ? ice : water) : Integer.MIN_VALUE;
            if (block != runBlock) {
                // Rows with nothing in them are never emitted.
                if (runBlock != Integer.MIN_VALUE) {
                    // The finished run covers y + 1 up to runHigh, with sky light 15 at or above
                    // the top fluid row and 14 below. Fluid 63, frozen, nothing placed gives [63,
                    // 62) ice, then water from 62 down to top.
                    b.add(Span.pack(runHigh + 1, y + 1, runBlock, biome,
                            y + 1 >= fluid - 1 ? 15 : 14, 0));
                }
                runBlock = block;
                runHigh = y;
            }
        }
        if (runBlock != Integer.MIN_VALUE) {
            // Emits the run still open when the walk ends.
            b.add(Span.pack(runHigh + 1, top, runBlock, biome,
                    top >= fluid - 1 ? 15 : 14, 0));
        }
    }

    /** Builds every column of the tile; returns whether any column fell back to degraded materials. */
    private boolean buildColumns(Worker w, int x0, int z0, int step, int maxRunLevel, boolean snowCover) {
        // Prefill buffers are open only while columns are built, and are closed even on failure.
        w.prefill.open();
        try {
        return fillColumns(w, x0, z0, step, maxRunLevel, snowCover);
        } finally {
        w.prefill.close();
        }
    }

    private boolean fillColumns(Worker w, int x0, int z0, int step, int maxRunLevel, boolean snowCover) {
        int n = N;
        // Any material fallback sets degraded, which keeps the tile from counting as complete.
        boolean degraded = false;
        // At step 1 biomes go through the zoom; coarser steps read quart biomes directly.
        boolean quarted = step == 1;
        Function<BlockPos, Holder<Biome>> biomes = quarted
                ? w.biomeManager::getBiome
                : pos -> w.cachedBiomes.getNoiseBiome(
                        pos.getX() >> QuartPos.BITS, pos.getY() >> QuartPos.BITS,
                        pos.getZ() >> QuartPos.BITS);

        MaterialRuleContext context = null;
        RuleEvaluator rule = null;
        if (MaterialAccess.AVAILABLE) {
            try {
                // Material slots: a volume over the tops at steps of one or two, a single cell
                // when the minimum surface is preset per column, and a 66 by 66 layer otherwise.
                DensityVolume slots = step <= 2 ? this.materialVolume(w, x0, z0, step)
                        : w.minSurfaceReady ? new DensityVolume(1, 1, 1, x0, 0, z0)
                        : new DensityVolume(N, 1, N, x0, 0, z0, 1, 1, 1);
                context = MaterialAccess.create(this.randomState.surfaceSystem(),
                        this.randomState, slots, w.samplers, biomes,
                        this.generationContext, this.possibleBiomes);
                // A rule that fails to compile is dropped: columns use the default block and the
                // tile is degraded.
                rule = this.materialRule.compile(context);
            } catch (RuntimeException broken) {
                context = null;
                rule = null;
                degraded = true;
            }
        }

        BlockPos.MutableBlockPos blockPos = new BlockPos.MutableBlockPos();

        int defaultBlock = Block.getId(this.defaultBlock);
        int defaultFluid = Block.getId(this.defaultFluid);
        int lava = Block.getId(Blocks.LAVA.defaultBlockState());
        int ice = Block.getId(Blocks.ICE.defaultBlockState());
        int snow = Block.getId(Blocks.SNOW.defaultBlockState());
        // Visits all 66 by 66 sampled columns, border included, in the order the builder records
        // them.
        for (int lz = -1; lz <= 64; lz++) {
            for (int lx = -1; lx <= 64; lx++) {
                int cell = ((lz + 1) * n + lx + 1);
                TileBuilder b = w.builder;
                // Each column is framed by begin and end, even when it is empty.
                b.begin();

                if (w.top[cell] == Integer.MIN_VALUE) {
                    b.end(lx, lz);
                    continue;
                }
                int x = x0 + (lx + 1) * step;
                int z = z0 + (lz + 1) * step;
                boolean border = lx < 0 || lz < 0 || lx >= 64 || lz >= 64;

                // Biome at the block just under the higher of the ground and fluid tops.
                Holder<Biome> biome = biomes.apply(blockPos.set(x,
                        Math.max(w.top[cell], w.fluidTop[cell]) - 1, z));
                int biomeId = this.biomeIds.id(biome);
                int fluid = w.fluidTop[cell];
                // Cold columns get ice on water and may get snow.
                boolean cold = !biome.value().warmEnoughToRain(
                        blockPos.set(x, Math.max(w.top[cell], fluid), z), this.seaLevel);
                // Central differences over two columns, divided by step: surfaces 70 to the east
                // and 66 to the west at step 2 give round(4 / 2) = 2; border columns use 0.
                int gradientX = border ? 0
                        : Math.round((float) (this.surface(w, lx + 1, lz) - this.surface(w, lx - 1, lz)) / step);
                int gradientZ = border ? 0
                        : Math.round((float) (this.surface(w, lx, lz + 1) - this.surface(w, lx, lz - 1)) / step);
                boolean materials = rule != null;
                if (materials) {
                    try {
                        // Moves the rule context to this column; a failure here affects only this
                        // column's materials.
                        MaterialAccess.updateXZ(context, x, z, gradientX, gradientZ);
                        if (w.minSurfaceReady) {
                            MaterialAccess.presetMinSurface(context, w.minSurface[cell]);
                        }
                    } catch (RuntimeException broken) {
                        materials = false;
                        degraded = true;
                    }
                }
                // top may rise below; w.top[cell] keeps the sampled value for comparisons.
                int top = w.top[cell];
                boolean iceberg = false;
                // The extensions reshape badlands tops and frozen oceans; any failure only drops
                // the iceberg.
                if (materials && MaterialAccess.EXTENSIONS) try {
                    // Badlands pillars apply only to dry columns.
                    if (fluid == Integer.MIN_VALUE && biome.is(Biomes.ERODED_BADLANDS)) {
                        w.surfaceColumn.reset(top, fluid, this.defaultBlock, this.defaultFluid);
                        MaterialAccess.erodedBadlands(this.randomState.surfaceSystem(),
                                w.surfaceColumn, x, z, top, this.heights);
                        if (w.surfaceColumn.changed()) {
                            // the pillars raise the column top
                            top = Math.max(top, w.surfaceColumn.high() + 1);
                        }
                    } else if (fluid != Integer.MIN_VALUE
                            && (biome.is(Biomes.FROZEN_OCEAN)
                            || biome.is(Biomes.DEEP_FROZEN_OCEAN))) {
                        w.surfaceColumn.reset(top, fluid, this.defaultBlock, this.defaultFluid);
                        MaterialAccess.frozenOcean(this.randomState.surfaceSystem(), context,
                                biome.value(), w.surfaceColumn, blockPos, x, z, Math.max(top, fluid));
                        // An iceberg is used only if the extension changed the column.
                        iceberg = w.surfaceColumn.changed();
                    }
                } catch (RuntimeException brush) {
                    iceberg = false;
                }

                // A carved cut below the sampled top takes precedence; otherwise the possibly
                // raised top is used.
                int cut = w.cut[cell] < w.top[cell] ? w.cut[cell] : top;
                int floorTop = Math.min(top, cut);
                // Snow goes only on cold, dry, interior, uncut columns, and only when the build
                // asks for snow cover.
                boolean cap = cold && !border && snowCover && !iceberg && fluid == Integer.MIN_VALUE
                        && cut >= top;
                if (iceberg) {
                    // The iceberg spans already include the column's fluid.
                    this.addIceberg(b, w.surfaceColumn, top, fluid, cold, biomeId, ice, defaultFluid);
                } else if (fluid != Integer.MIN_VALUE) {
                    // Deep fluid below Y -54 (or sea level when lower) is lava.
                    int floor = fluid - 1 < Math.min(-54, this.seaLevel)
                            ? lava : defaultFluid;
                    // Only cold water freezes; lava and other fluids do not.
                    if (cold && floor == defaultFluid && this.defaultFluid.is(Blocks.WATER)) {
                        // Frozen water: ice on top of the water run.
                        b.add(Span.pack(fluid, fluid - 1, ice, biomeId, 15, 0));
                        // A fluid one block deep is just the ice block.
                        if (fluid - 1 > floorTop) {
                            b.add(Span.pack(fluid - 1, floorTop, defaultFluid, biomeId, 14, 0));
                        }
                    } else {
                        // Lava is self-lit.
                        b.add(Span.pack(fluid, floorTop, floor, biomeId,
                                15, floor == lava ? 15 : 0));
                    }
                }
                // Sky light dims by one per block of fluid above: fluid 63 over top 60 gives 12,
                // and fifteen or more blocks give 0.
                int dryLight = fluid == Integer.MIN_VALUE ? 15
                        : Math.max(0, 15 - (fluid - top));
                if (!border && materials) {
                    int waterHeight = fluid == Integer.MIN_VALUE
                            ? Integer.MIN_VALUE : fluid;
                    int depth = w.shallow ? SHALLOW_DEPTH : step <= 2 ? MATERIAL_DEPTH
                            : COARSE_MATERIAL_DEPTH;
                    if (snowCover && top == w.top[cell]) {
                        // Limit the depth by how far the column stands above its lowest neighbour.
                        int min = Math.min(Math.min(this.ground(w, lx + 1, lz), this.ground(w, lx - 1, lz)),
                                Math.min(this.ground(w, lx, lz + 1), this.ground(w, lx, lz - 1)));
                        // Columns on the tile's edge get extra slack, max(2, 2 * step), because
                        // one of their neighbours is a border column.
                        boolean tight = lx == 0 || lz == 0 || lx == 64 - 1
                                || lz == 64 - 1;
                        int slack = tight ? Math.max(2, 2 * step) : 0;
                        // On an interior column at step 1, top 70 whose lowest neighbour is 68
                        // gives min(8, max(2, 3)) = 3.
                        depth = Math.min(depth, Math.max(2, top - min + 1 + slack));
                    }
                    // Adds the height a badlands pillar raised the top, so the rule still reaches
                    // depth blocks below the sampled top.
                    int runDepth = depth + top - w.top[cell];
                    if (this.materialRun(b, context, rule, x, z, top, floorTop,
                            w.bottom[cell], runDepth, waterHeight, biomeId, dryLight,
                            cap, snow)) {
                        degraded = true;
                    }
                    // Each run below gets fluid in the gap above it when under sea level, a biome
                    // read at its own top, the full depth and no snow.
                    for (int r = 0; r < w.runCount[cell]; r++) {
                        int top2 = w.runs[(cell * MAX_RUNS + r) * 2];
                        int bot = w.runs[(cell * MAX_RUNS + r) * 2 + 1];
                        // The gap above run r ends at the bottom of the solid above it: the top
                        // body for r = 0, run r - 1 otherwise.
                        int gapTop = r == 0 ? w.bottom[cell] : w.runs[(cell * MAX_RUNS + r - 1) * 2 + 1];
                        int gapWater = this.gapFluid(b, top2, gapTop, biomeId, defaultFluid);
                        int runBiome = this.biomeIds.id(biomes.apply(blockPos.set(x, top2 - 1, z)));
                        if (this.materialRun(b, context, rule, x, z, top2, top2, bot, depth, gapWater,
                                runBiome, dryLight, false, snow)) {
                            degraded = true;
                        }
                    }
                    b.end(lx, lz);
                } else {
                    // Border columns and columns without materials use the default block
                    // throughout.
                    if (cap && holdsSnow(this.defaultBlock)) {
                        b.add(Span.pack(top + 1, top, snow, biomeId, 15, 0));
                    }
                    if (floorTop > w.bottom[cell]) {
                        b.add(Span.pack(floorTop, w.bottom[cell], defaultBlock,
                                biomeId, dryLight, 0));
                    }
                    for (int r = 0; r < w.runCount[cell]; r++) {
                        int top2 = w.runs[(cell * MAX_RUNS + r) * 2];
                        int gapTop = r == 0 ? w.bottom[cell] : w.runs[(cell * MAX_RUNS + r - 1) * 2 + 1];
                        this.gapFluid(b, top2, gapTop, biomeId, defaultFluid);
                        if (top2 > w.runs[(cell * MAX_RUNS + r) * 2 + 1]) {
                            b.add(Span.pack(top2, w.runs[(cell * MAX_RUNS + r) * 2 + 1],
                                    defaultBlock, biomeId, dryLight, 0));
                        }
                    }
                    b.end(lx, lz);
                }
            }
        }
        return degraded;
    }

    /** Fluid in the gap above a run, capped at sea level; returns its top or MIN_VALUE. */
    private int gapFluid(TileBuilder b, int top, int gapTop, int biome, int fluidId) {
        // No gap fluid when the default fluid is air or the run top is at or above sea level.
        if (this.defaultFluid.isAir() || top >= this.seaLevel) {
            return Integer.MIN_VALUE;
        }
        // With run top 20, solid above ending at 45 and sea level 63, fluid spans 20 up to 45 with
        // sky light 14; a gap reaching 80 is filled only to 63.
        int fluidTop = Math.min(gapTop, this.seaLevel);
        if (fluidTop <= top) {
            return Integer.MIN_VALUE;
        }
        b.add(Span.pack(fluidTop, top, fluidId, biome, 14, 0));
        return fluidTop;
    }

    /**
     * Applies the material rule down from the top for up to {@code depth} blocks, then fills
     * the rest of the run; returns whether the rule context failed.
     */
    private boolean materialRun(TileBuilder b, MaterialRuleContext materials,
                                RuleEvaluator rule,
                                int x, int z, int top, int cut, int bottom, int depth,
                                int waterHeight, int biome, int dryLight, boolean snowed, int snow) {
        // A run carved down to its bottom adds nothing.
        if (cut <= bottom) {
            return false;
        }
        // A raised bottom limits the stone depth below each block.
        boolean cave = bottom > this.minY;
        // Walks down from the block under top, one rule evaluation per block, for at most depth
        // blocks.
        int y = top - 1;
        int covered = 0;
        int failures = 0;
        boolean degraded = false;
        BlockState last = this.defaultBlock;
        while (covered < depth && y >= bottom) {
            try {
                // Passes the rule the count of blocks covered so far plus one, the depth to the
                // run bottom capped at 64 (64 when the run reaches the world bottom), the water
                // height and y.
                MaterialAccess.updateY(materials, covered + 1,
                        cave ? Math.min(64, y - bottom + 1) : 64,
                        waterHeight, y);
                covered++;
            } catch (RuntimeException broken) {
                degraded = true;
                break;
            }
            BlockState state = null;
            try {
                state = rule.tryApply(x, y, z);
            } catch (RuntimeException broken) {
                state = null;
            }
            // No answer, or a thrown rule, falls back to the default block.
            if (state == null) {
                state = this.defaultBlock;
                failures++;
            } else {
                failures = 0;
            }
            last = state;
            // The snow layer sits on the first block only if that block supports snow.
            if (covered == 1 && snowed && holdsSnow(state)) {
                b.add(Span.pack(top + 1, top, snow, biome, 15, 0));
            }
            // Blocks from cut up to top are carved away but still counted, so depths below match
            // the uncarved column.
            if (y < cut) {
                b.add(Span.pack(y + 1, y, Block.getId(state), biome, dryLight,
                        state.getLightEmission()));
            }
            // Stop once the rule keeps answering nothing below the first blocks.
            if (failures >= 2 && covered >= 3) {
                break;
            }
            y--;
        }
        // The rest of the run, below the covered blocks and the cut, repeats the last rule block
        // when the full depth was covered, and uses the default block otherwise.
        int floor = Math.min(cut, top - covered);
        if (floor > bottom) {
            BlockState rest = covered >= depth ? last : this.defaultBlock;
            b.add(Span.pack(floor, bottom, Block.getId(rest), biome, dryLight, 0));
        }
        return degraded;
    }

    /**
     * The material volume covering the tile's column tops and the material depth below
     * them, or a single-layer volume when that would be empty or too tall.
     */
    private DensityVolume materialVolume(Worker w, int x0, int z0, int step) {
        // Finds the lowest and highest column tops.
        int bottom = Integer.MAX_VALUE;
        int top = Integer.MIN_VALUE;
        for (int i = 0; i < N * N; i++) {
            int col = w.top[i];
            if (col != Integer.MIN_VALUE) {
                bottom = Math.min(bottom, col);
                top = Math.max(top, col);
            }
        }
        // Starts MATERIAL_DEPTH + 2 below the lowest top: tops 60 to 80 give lo 50 and span 30,
        // within VEIN_VOLUME_HEIGHT, while tops 20 to 90 give span 80 and a single layer.
        int lo = bottom == Integer.MAX_VALUE ? 0 : Math.max(this.minY, bottom - MATERIAL_DEPTH - 2);
        // Without any top, span 1 gives one layer at Y 0 on the tile grid.
        int span = top == Integer.MIN_VALUE ? 1 : top - lo;
        return span >= 1 && span <= VEIN_VOLUME_HEIGHT
                ? new DensityVolume(N, span, N, x0, lo, z0, step, 1, step)
                : new DensityVolume(N, 1, N, x0, 0, z0, 1, 1, 1);
    }

    /**
     * Memoised per state; two threads may compute the same entry, with the same answer.
     */
    static boolean holdsSnow(BlockState below) {
        Boolean known = SNOW_SUPPORT.get(below);
        if (known != null) {
            return known;
        }
        // Supports snow unless tagged as unable to, and then only when tagged as an override or
        // when its collision shape has a full upward face.
        boolean holds = !below.is(BlockTags.CANNOT_SUPPORT_SNOW_LAYER)
                && (below.is(BlockTags.SUPPORT_OVERRIDE_SNOW_LAYER)
                || Block.isFaceFull(below.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO), Direction.UP));
        SNOW_SUPPORT.put(below, holds);
        return holds;
    }

    /** The column top, clamped to the sampled area, or the world bottom for empty columns. */
    private int ground(Worker w, int cx, int cz) {
        int x = Math.max(-1, Math.min(64, cx));
        int z = Math.max(-1, Math.min(64, cz));
        int t = w.top[(z + 1) * N + x + 1];
        // An empty neighbour counts as the world bottom, which leaves the depth limit at its
        // default.
        return t == Integer.MIN_VALUE ? this.minY : t;
    }

    /** The higher of the column's ground and fluid tops, clamped to the sampled area. */
    private int surface(Worker w, int cx, int cz) {
        int x = Math.max(-1, Math.min(64, cx));
        int z = Math.max(-1, Math.min(64, cz));
        int i = (z + 1) * N + x + 1;
        // MIN_VALUE only when both the ground and fluid tops are empty.
        return Math.max(w.top[i], w.fluidTop[i]);
    }

    static int[] copy(int[] values) {
        return Arrays.copyOf(values, values.length);
    }

    /** Per-thread samplers, biome caches and column scratch. */
    private final class Worker {
        /**
         * Buffer arena for this worker's samplers, collected after each call.
         */
        final DensityBufferPool pool = new DensityBufferPool(256);
        final PrefillBuffers prefill = new PrefillBuffers(209088);
        /**
         * Opened around exact sampling; exactCached reaches it through the context's user fields.
         */
        final CornerCache cornerCache = new CornerCache(minY, maxY);
        /**
         * Every sampler below shares this context: an empty Beardifier, this worker's corner
         * cache, its buffer arena and enabled caches.
         */
        final SamplerContext context = SamplerContext.builder()
                .setUserFields(ContextMap.builder().set(Beardifier.CONTEXT_KEY, Beardifier.EMPTY)
                        .set(CornerCache.KEY, cornerCache).build())
                .useBufferArena(pool).enableCaches().build();
        final DensitySamplerSet samplers = randomState.samplersWithContext(context);
        final DensitySampler.Bound exact = samplers.get(exactCached);
        final DensitySampler.Bound corner = samplers.get(cornerDensity);
        final DensitySampler.Bound coarse = samplers.get(coarseDensity);
        final DensitySampler.Bound carved = samplers.get(carvedDensity);
        final DensitySampler.Bound shape = samplers.get(shapeDensity);
        final DensitySampler.Bound estimate = samplers.get(surfaceEstimate);
        /**
         * Quart biome cache used only with server biomes; cleared per tile because its answers
         * depend on the grid.
         */
        final Long2ObjectOpenHashMap<Holder<Biome>> biomeCache = new Long2ObjectOpenHashMap<>();
        final Climate.Sampler climate = randomState.createClimateSampler(context);
        /**
         * Climate cache keys, empty until filled; climateValues holds five floats per slot.
         */
        final long[] climateKeys = filled(new long[CLIMATE_SLOTS]);
        final float[] climateValues = new float[CLIMATE_SLOTS * 5];
        /**
         * columnBiome when the climate inputs ignore Y; otherwise the source's own resolver.
         */
        final BiomeResolver sourceBiomes = climateColumns ? this::columnBiome
                : biomeSource.createResolver(climate);
        // Clears the search memory before each lookup so every query searches afresh.
        final BiomeResolver localBiomes = biomeTies != null && !climateColumns
                ? (qx, qy, qz) -> {
                    // Used only when that memory is reachable and columnBiome is not the resolver,
                    // because columnBiome seeds the memory itself.
                    biomeTies.remove();
                    return sourceBiomes.getNoiseBiome(qx, qy, qz);
                }
                : sourceBiomes;
        /**
         * Per-worker memo of search leaves by quantised climate cell, for tieCandidate.
         */
        final Long2ObjectOpenHashMap<Object> tieCandidates = new Long2ObjectOpenHashMap<>();
        /**
         * Server biome grid for the tile being built, or null; set by generate.
         */
        @Nullable BiomeGrid grid;
        // Server biomes win where the local source agrees with itself at the server's surface quart.
        final BiomeResolver rawBiomes = (qx, qy, qz) -> {
            // Local plains, server forest, server surface at quart Y 16: if the local source also
            // gives plains at Y 16, forest is returned; if it gives something else there, plains
            // stays.
            Holder<Biome> local = localBiomes.getNoiseBiome(qx, qy, qz);
            BiomeGrid current = grid;
            if (current == null) {
                return local;
            }
            int index = current.index(qx, qz);
            // Quarts outside the grid keep the local biome.
            if (index < 0) {
                return local;
            }
            Holder<Biome> server = current.biome(index);
            if (server != null && server != local) {
                int surfaceY = current.quartY(index);
                Holder<Biome> surface = surfaceY == qy ? local : localBiomes.getNoiseBiome(qx, surfaceY, qz);
                return surface == local ? server : local;
            }
            return local;
        };
        /**
         * Without server biomes, lookups go through the shared table to the local source; with
         * them, through this worker's map and rawBiomes.
         */
        final BiomeResolver cachedBiomes = (qx, qy, qz) -> {
            long key = BlockPos.asLong(qx, qy, qz);
            BiomeTable shared = sharedBiomes;
            if (shared != null) {
                Holder<Biome> biome = shared.get(qx, qy, qz);
                if (biome == null) {
                    biome = localBiomes.getNoiseBiome(qx, qy, qz);
                    shared.put(qx, qy, qz, biome);
                }
                return biome;
            }
            Holder<Biome> biome = biomeCache.get(key);
            if (biome == null) {
                biome = rawBiomes.getNoiseBiome(qx, qy, qz);
                // The map is emptied once it passes 262144 entries, which bounds its size.
                if (biomeCache.size() > 262144) {
                    biomeCache.clear();
                }
                biomeCache.put(key, biome);
            }
            return biome;
        };
        /**
         * Step-1 builds read biomes through this zoom over the cached quarts.
         */
        final BiomeManager biomeManager = new ZoomBiomes(cachedBiomes, zoomSeed);
        final DensitySampler.@Nullable Bound minSurfaceLattice = minSurfaceInput == null ? null
                : samplers.get(minSurfaceInput);
        final float[] minSurface = new float[N * N];
        boolean minSurfaceReady;
        final int height = maxY - minY;
        /**
         * One slot of height + 1 floats per column: the exact path stores one float per block at y
         * - minY, the corner path one per cell row from the aligned bottom.
         */
        final float[] profile = new float[N * N * (height + 1)];
        final float[] estimates = new float[N * N];
        final int[] top = new int[N * N];
        /**
         * Lowest solid block under the top; runs further down are kept in runs.
         */
        final int[] bottom = new int[N * N];
        /**
         * Top after carving; equal to top when nothing is carved.
         */
        final int[] cut = new int[N * N];
        /**
         * Lowest Y of the profile sampled for each column.
         */
        final int[] profileLow = new int[N * N];
        /**
         * For column c and run r, index (c * MAX_RUNS + r) * 2 holds the run's top and the next
         * slot its bottom.
         */
        final int[] runs = new int[N * N * MAX_RUNS * 2];
        /**
         * Runs used per column; -1 briefly during an overflowing scan.
         */
        final int[] runCount = new int[N * N];
        /**
         * Run-scan state per column: inside solid, skipped, first-pass limit, previous sample and
         * current run top.
         */
        final boolean[] scanSolid = new boolean[N * N];
        final boolean[] scanSkip = new boolean[N * N];
        final int[] scanLimit = new int[N * N];
        final float[] scanAbove = new float[N * N];
        final int[] scanTop = new int[N * N];
        final int[] fluidTop = new int[N * N];
        boolean shallow;
        /**
         * Group starts plus the sentinel N, hence N + 1 entries.
         */
        final int[] startsX = new int[N + 1];
        final int[] startsZ = new int[N + 1];
        final long[] column = new long[12];
        /**
         * Scratch for the badlands and frozen ocean surface extensions.
         */
        final SurfaceColumn surfaceColumn = new SurfaceColumn(minY, maxY - minY);
        /**
         * Collects each column's spans between begin and end, then builds the tile.
         */
        final TileBuilder builder = new TileBuilder();

        /**
         * The search-tree leaf found for the centre of the target's quantised climate
         * cell, memoised per cell; NO_LEAF when the search left none.
         */
        Object tieCandidate(MultiNoiseBiomeSource source, ThreadLocal<Object> ties, Climate.TargetPoint target) {
            // Each climate value loses ten bits: temperature 3000 becomes cell 2, whose centre is
            // (2 << 10) + 512 = 2560.
            long t = target.temperature() >> TIE_SHIFT;
            long h = target.humidity() >> TIE_SHIFT;
            long c = target.continentalness() >> TIE_SHIFT;
            long e = target.erosion() >> TIE_SHIFT;
            long d = target.depth() >> TIE_SHIFT;
            long w = target.weirdness() >> TIE_SHIFT;
            // Packs six cells of ten bits each, offset by 512; cells outside -512..511 wrap into
            // that range.
            long key = ((t + 512L) & 0x3ffL) | ((h + 512L) & 0x3ffL) << 10 | ((c + 512L) & 0x3ffL) << 20
                    | ((e + 512L) & 0x3ffL) << 30 | ((d + 512L) & 0x3ffL) << 40 | ((w + 512L) & 0x3ffL) << 50;
            Object leaf = tieCandidates.get(key);
            if (leaf == null) {
                long half = 512L;
                // Clears the memory so the search at the cell centre starts fresh, then reads the
                // leaf that search left.
                ties.remove();
                source.getNoiseBiome(new Climate.TargetPoint((t << TIE_SHIFT) + 512L, (h << TIE_SHIFT) + 512L,
                        (c << TIE_SHIFT) + 512L, (e << TIE_SHIFT) + 512L, (d << TIE_SHIFT) + 512L,
                        (w << TIE_SHIFT) + 512L));
                leaf = ties.get();
                if (leaf == null) {
                    leaf = NO_LEAF;
                }
                // The memo is emptied at 65536 entries.
                if (tieCandidates.size() >= 65536) {
                    tieCandidates.clear();
                }
                tieCandidates.put(key, leaf);
            }
            return leaf;
        }

        /** Resolves a biome with the Y-independent climate values cached per column. */
        Holder<Biome> columnBiome(int qx, int qy, int qz) {
            // Climate is sampled at the quart's block corner.
            int bx = QuartPos.toBlock(qx);
            int by = QuartPos.toBlock(qy);
            int bz = QuartPos.toBlock(qz);
            // The column key uses only qx and qz, because the five cached inputs ignore Y.
            long key = (long) qx << 32 | qz & 0xffffffffL;
            // Same multiplicative hash as BiomeTable, keeping 12 bits for 4096 slots; another
            // column landing in the slot overwrites it.
            int slot = (int) (key * 0x9E3779B97F4A7C15L >>> (Long.SIZE - CLIMATE_BITS));
            int base = slot * 5;
            if (climateKeys[slot] != key) {
                climateValues[base] = climate.temperature().sampleValue(bx, by, bz);
                climateValues[base + 1] = climate.humidity().sampleValue(bx, by, bz);
                climateValues[base + 2] = climate.continentalness().sampleValue(bx, by, bz);
                climateValues[base + 3] = climate.erosion().sampleValue(bx, by, bz);
                climateValues[base + 4] = climate.weirdness().sampleValue(bx, by, bz);
                climateKeys[slot] = key;
            }
            // Depth varies with Y, so it is sampled on every lookup.
            float depth = climate.depth().sampleValue(bx, by, bz);
            MultiNoiseBiomeSource source = (MultiNoiseBiomeSource) biomeSource;
            Climate.TargetPoint target = Climate.target(climateValues[base], climateValues[base + 1],
                    climateValues[base + 2], climateValues[base + 3], depth, climateValues[base + 4]);
            ThreadLocal<Object> ties = biomeTies;
            // Seeds the search memory with the leaf found at the climate cell's centre, or clears
            // it, so each search starts from the same state whatever lookups ran before on this
            // thread.
            if (ties != null) {
                Object leaf = tieCandidate(source, ties, target);
                if (leaf == NO_LEAF) {
                    ties.remove();
                } else {
                    ties.set(leaf);
                }
            }
            return source.getNoiseBiome(target);
        }
    }

}
