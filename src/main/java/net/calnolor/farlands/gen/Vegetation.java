package net.calnolor.farlands.gen;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableMap;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntArraySet;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectArraySet;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.FeatureSorter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.RandomSupport;
import net.minecraft.world.level.levelgen.VerticalAnchor;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.feature.AbstractOreFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.LakeFeature;
import net.minecraft.world.level.levelgen.feature.SnowAndFreezeFeature;
import net.minecraft.world.level.levelgen.heightproviders.ConstantHeight;
import net.minecraft.world.level.levelgen.heightproviders.HeightProvider;
import net.minecraft.world.level.levelgen.placement.FeaturePlacer;
import net.minecraft.world.level.levelgen.placement.HeightRangePlacement;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;
import net.minecraft.world.level.levelgen.placement.RarityFilter;
import net.minecraft.world.level.levelgen.placement.SurfaceRelativeThresholdFilter;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.DimensionOriginStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.calnolor.farlands.Farlands;
import net.calnolor.farlands.lod.BlockShapes;
import net.calnolor.farlands.lod.LodTile;
import net.calnolor.farlands.lod.Span;
import net.calnolor.farlands.lod.TileBuilder;
import net.calnolor.farlands.work.Slots;

import org.jspecify.annotations.Nullable;

public final class Vegetation {
    public static final int FINE_LEVEL = 2;

    /**
     * Indexed by decoration step ordinal: true for the seven steps replayed here, false for the
     * rest, such as underground structures, strongholds, underground decoration and fluid springs.
     * Its length is the enum size, so decorateChunk treats step indices past it as visible.
     */
    private static final boolean[] STEPS = steps();
    private static boolean[] steps() {
        boolean[] visited = new boolean[GenerationStep.Decoration.values().length];
        for (GenerationStep.Decoration step : new GenerationStep.Decoration[] {
            GenerationStep.Decoration.RAW_GENERATION,
            GenerationStep.Decoration.LAKES,
            GenerationStep.Decoration.LOCAL_MODIFICATIONS,
            GenerationStep.Decoration.SURFACE_STRUCTURES,
            GenerationStep.Decoration.UNDERGROUND_ORES,
            GenerationStep.Decoration.VEGETAL_DECORATION,
            GenerationStep.Decoration.TOP_LAYER_MODIFICATION
        }) visited[step.ordinal()] = true;
        return visited;
    }

    /**
     * Drives logging only: when a feature's failure count reaches exactly this value, one info
     * line is written, and the count itself does not stop later attempts.
     */
    private static final int FAILURE_LIMIT = 8;
    /**
     * One monitor per structure class, shared by every instance, so generation in locked and
     * placement in placing are serialized per class rather than globally.
     */
    private static final Map<Class<?>, Object> STRUCTURE_LOCKS = new ConcurrentHashMap<>();
    /**
     * Height in blocks of the column slice that fill rebuilds per cell, and the length of each
     * pooled window array; original spans below the slice are kept.
     */
    private static final int WINDOW = 96;

    private final GenWorld world;
    private final ChunkGenerator generator;
    /**
     * The generator's per-step feature lists with the index mapping that orders them; a Pass
     * fetches them once, so one pass works from one list.
     */
    private final Supplier<List<FeatureSorter.StepFeatureData>> steps;
    /**
     * Maps a biome to its generation settings, used both to list a biome's features per step and
     * for hasFeature in wanted.
     */
    private final Function<Holder<Biome>, BiomeGenerationSettings> settings;
    /**
     * Biomes the generator's biome source can yield; sampled biomes outside this set are dropped
     * before any feature is chosen.
     */
    private final Set<Holder<Biome>> sourceBiomes;
    private final BlockState defaultBlock;
    /**
     * Failure count per feature across all passes and threads, read only to decide which failures
     * get logged.
     */
    private final Map<PlacedFeature, AtomicInteger> failures = new ConcurrentHashMap<>();
    /**
     * Classification per feature, computed once by classify and reused by rare, capturable and
     * decorateChunk.
     */
    private final Map<PlacedFeature, FeatureInfo> infos = new ConcurrentHashMap<>();
    private final WorldGenerationContext heightContext;
    /**
     * Pooled scratch levels; each entry point takes one and returns it in a finally block, even
     * when decoration throws.
     */
    private final Slots<LodGenLevel> levels;
    /**
     * Pooled arrays of WINDOW block states that fill uses as the buffer for the column it
     * rebuilds.
     */
    private final Slots<BlockState[]> windows = new Slots<>(() -> new BlockState[WINDOW]);

    /**
     * Structure starts found at each packed start chunk, kept as recipes; shared across passes and
     * cleared wholesale in recipesAt once it holds more than 400,000 chunks.
     */
    private final Map<Long, List<StartRecipe>> structureStarts = new ConcurrentHashMap<>();
    /**
     * Placement classes whose candidate search has thrown, so the warning appears once per class.
     */
    private final Set<Class<?>> failedPlacements = ConcurrentHashMap.newKeySet();
    /**
     * Null when the world has no template manager; startsFor then returns no starts and load
     * returns null.
     */
    private final @Nullable StructurePieceSerializationContext pieceContext;
    /**
     * Lazily built list of structure set placements that have a visible structure; volatile so
     * another thread sees a published list whole, and a race only builds the same list twice.
     */
    private volatile @Nullable List<StructurePlacement> visiblePlacements;
    /**
     * All registered structures grouped by decoration step ordinal; a structure's position in its
     * step's list is the index that seeds its placement in placeStructures.
     */
    private final Map<Integer, List<Structure>> structuresByStep;

    /**
     * Decided once at class load: true when template palettes cache into a ConcurrentMap, which
     * lets jigsaw structures and classes without shared state run without the class lock.
     */
    private static final boolean PARALLEL_TEMPLATES = concurrentTemplates();
    /**
     * Per structure class, whether the first valid non-empty start generated for it had a piece
     * with shared static state; until a class is recorded, locked keeps taking the lock for it.
     */
    private static final Map<Class<?>, Boolean> START_SHARED = new ConcurrentHashMap<>();
    /**
     * Per piece class, the cached result of scanSharedState.
     */
    private static final Map<Class<?>, Boolean> SHARED_STATE = new ConcurrentHashMap<>();

    /**
     * Private; only create, which supplies the reflected feature lists and settings getter, builds
     * instances.
     */
    private Vegetation(GenWorld world, ChunkGenerator generator,
        Supplier<List<FeatureSorter.StepFeatureData>> steps,
        Function<Holder<Biome>, BiomeGenerationSettings> settings, BlockState defaultBlock) {
        this.world = world;
        this.generator = generator;
        this.steps = steps;
        this.settings = settings;
        this.sourceBiomes = generator.getBiomeSource().possibleBiomes();
        this.defaultBlock = defaultBlock;
        this.levels = new Slots<>(() -> new LodGenLevel(world, defaultBlock));
        this.heightContext = new WorldGenerationContext(generator, world.level);
        this.structuresByStep = world.registries.lookupOrThrow(Registries.STRUCTURE).stream()
            .collect(Collectors.groupingBy(structure -> structure.step().ordinal()));
        // Pieces are serialized with an empty resource manager and the world's templates; without
        // templates there is no context and structures are skipped.
        this.pieceContext = world.templates == null ? null
            : new StructurePieceSerializationContext(ResourceManager.Empty.INSTANCE,
                world.registries, world.templates);
    }

    /**
     * Builds an empty palette through its private List constructor and checks whether its cache
     * field holds a ConcurrentMap; any reflective or linkage failure answers false, so every
     * structure then takes the per-class lock.
     */
    private static boolean concurrentTemplates() {
        try {
            Constructor<StructureTemplate.Palette> create =
                StructureTemplate.Palette.class.getDeclaredConstructor(List.class);
            create.setAccessible(true);
            Field cache = StructureTemplate.Palette.class.getDeclaredField("cache");
            cache.setAccessible(true);
            return cache.get(create.newInstance(List.of())) instanceof ConcurrentMap;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Generation runs unlocked only when palettes are concurrent and the structure is a jigsaw one
     * or a class recorded as free of shared state; any other class, including one not yet recorded
     * (START_SHARED.get then returns null), runs under its class monitor.
     */
    private static <T> T locked(Structure structure, java.util.function.Supplier<T> action) {
        if (PARALLEL_TEMPLATES && structure instanceof JigsawStructure) return action.get();
        if (PARALLEL_TEMPLATES && Boolean.FALSE.equals(START_SHARED.get(structure.getClass())))
            return action.get();
        synchronized (STRUCTURE_LOCKS.computeIfAbsent(structure.getClass(), type -> new Object())) {
            return action.get();
        }
    }

    /**
     * Placement runs unlocked only when palettes are concurrent and sharedState finds no piece of
     * this start holding mutable static state; otherwise it uses the same class monitor as
     * generation.
     */
    private static <T> T placing(
        Structure structure, StructureStart start,
        java.util.function.Supplier<T> action
    ) {
        if (PARALLEL_TEMPLATES && !sharedState(start)) return action.get();
        synchronized (STRUCTURE_LOCKS.computeIfAbsent(structure.getClass(), type -> new Object())) {
            return action.get();
        }
    }

    /**
     * Stops at the first piece class that scans as shared; computeIfAbsent on the concurrent map
     * caches each class, so the scan and its log line happen once per piece class. A start with no
     * pieces counts as not shared.
     */
    static boolean sharedState(StructureStart start) {
        for (StructurePiece piece : start.getPieces())
            if (SHARED_STATE.computeIfAbsent(piece.getClass(), Vegetation::scanSharedState))
                return true;
        return false;
    }

    private static boolean scanSharedState(Class<?> type) {
        boolean shared = findSharedState(type);
        Farlands.LOG.info("Distant structure piece {}: {}", type.getName(),
            shared ? "shared static state, placed one at a time" : "placed in parallel");
        return shared;
    }

    /**
     * Walks the class and each superclass below Object, and for each of them every enclosing class
     * as well, since a nested piece class can use its outer class's statics; any hit means shared.
     */
    private static boolean findSharedState(Class<?> type) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            if (staticState(c)) return true;
            for (Class<?> outer = c.getEnclosingClass(); outer != null;
                outer = outer.getEnclosingClass())
                if (staticState(outer)) return true;
        }
        return false;
    }

    /**
     * Looks only at static, non-synthetic fields whose declared type is not primitive, String or
     * an enum, and reads each value; null values are passed over.
     */
    private static boolean staticState(Class<?> type) {
        try {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) || field.isSynthetic()) continue;
                Class<?> declared = field.getType();
                if (declared.isPrimitive() || declared == String.class || declared.isEnum())
                    continue;
                field.setAccessible(true);
                Object value = field.get(null);
                if (value == null) continue;
                // A random source or a block selector in a static field counts as shared state as
                // soon as one is present.
                if (value instanceof StructurePiece.BlockSelector
                    || value instanceof RandomSource
                    || value instanceof java.util.Random)
                    return true;
                // A static collection or map counts as shared unless unchangeable recognizes it;
                // for example a List.of value is not shared, while an ArrayList is.
                if ((value instanceof Collection<?> || value instanceof Map<?, ?>)
                    && !unchangeable(value))
                    return true;
                // A static array is judged by its declared element type only: an Object[] counts
                // as shared, a String[] or BlockState[] does not, and primitive arrays are passed
                // over.
                if (declared.isArray() && !declared.getComponentType().isPrimitive()
                    && !immutableElement(declared.getComponentType()))
                    return true;
            }
            return false;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // A field that cannot be read, for instance because its module is not open, counts as
            // shared, so the class is placed under the lock.
            return true;
        }
    }

    /**
     * Element types whose instances cannot be changed in place, so a static array of them is not
     * counted as shared.
     */
    private static boolean immutableElement(Class<?> type) {
        return type == String.class || type.isEnum() || Number.class.isAssignableFrom(type)
            || type == Boolean.class || type == Character.class
            || BlockState.class.isAssignableFrom(type) || Block.class.isAssignableFrom(type)
            || Identifier.class.isAssignableFrom(type) || ResourceKey.class.isAssignableFrom(type)
            || Holder.class.isAssignableFrom(type);
    }

    /**
     * Concurrent maps and Guava immutables match by type; JDK immutable, unmodifiable, empty and
     * singleton wrappers are recognized by class-name prefix, since those classes are not public.
     */
    private static boolean unchangeable(Object value) {
        if (value instanceof ConcurrentMap<?, ?>
            || value instanceof ImmutableCollection<?> || value instanceof ImmutableMap<?, ?>)
            return true;
        String name = value.getClass().getName();
        return name.startsWith("java.util.ImmutableCollections")
            || name.startsWith("java.util.Collections$Unmodifiable")
            || name.startsWith("java.util.Collections$Empty")
            || name.startsWith("java.util.Collections$Singleton");
    }

    /**
     * Rethrows fatal VM errors such as OutOfMemoryError; a StackOverflowError, like any other
     * throwable, returns so the caller can count or log it and go on.
     */
    static void rethrowFatal(Throwable e) {
        if (e instanceof VirtualMachineError && !(e instanceof StackOverflowError)) throw (VirtualMachineError) e;
    }

    /**
     * Reads ChunkGenerator's private featuresPerStep and generationSettingsGetter fields; if they
     * are missing or inaccessible it logs a warning and returns null, so callers must handle a
     * level without distant vegetation.
     */
    public static @Nullable Vegetation create(GenWorld world, ChunkGenerator generator, BlockState defaultBlock) {
        try {
            Field stepsField = ChunkGenerator.class.getDeclaredField("featuresPerStep");
            stepsField.setAccessible(true);
            Field settingsField = ChunkGenerator.class.getDeclaredField("generationSettingsGetter");
            settingsField.setAccessible(true);
            Supplier<List<FeatureSorter.StepFeatureData>> steps =
                (Supplier<List<FeatureSorter.StepFeatureData>>) stepsField.get(generator);
            Function<Holder<Biome>, BiomeGenerationSettings> settings =
                (Function<Holder<Biome>, BiomeGenerationSettings>) settingsField.get(generator);
            return new Vegetation(world, generator, steps, settings, defaultBlock);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Farlands.LOG.warn("Distant vegetation unavailable", e);
            return null;
        }
    }

    /**
     * True when the feature has a RarityFilter with chance 16 or more, that is one chunk in
     * sixteen or rarer.
     */
    public boolean rare(PlacedFeature feature) {
        return info(feature).rare();
    }

    /**
     * Cells run from -1 to 64, so cell 0 starts at x0 + step. With x0 = 0 and step = 1, originX is
     * 1 and the chunk loop runs from floorDiv(-15, 16) = -1 to floorDiv(80, 16) = 5, covering
     * blocks -16 to 95, a chunk beyond the cells on each side so features started in neighbouring
     * chunks can reach into the tile.
     */
    public RealResult decorateReal(LodTile tile, int x0, int z0, int step, BiomeManager biomeManager, FeatureFilter real) {
        LodGenLevel gen = levels.take();
        try {
            gen.reset(tile, x0, z0, step, biomeManager);
            gen.hideSnow = true;

            int originX = x0 + step;
            int originZ = z0 + step;
            int size = 64 * step;
            Pass pass = new Pass(gen, biomeManager, real, null, true);
            // Bounds the pass to the same chunk rectangle as the loop below, so structure
            // candidates are gathered once for the whole area.
            pass.area(Math.floorDiv(originX - 16, 16), Math.floorDiv(originZ - 16, 16),
                Math.floorDiv(originX + size + 15, 16), Math.floorDiv(originZ + size + 15, 16));
            // log2 of a power-of-two step, for example step 4 gives level 2; decorateChunk skips
            // freeze features when it is 1 or more.
            pass.level = Integer.numberOfTrailingZeros(step);
            for (int cz = Math.floorDiv(originZ - 16, 16); cz <= Math.floorDiv(originZ + size + 15, 16); cz++)
                for (int cx = Math.floorDiv(originX - 16, 16); cx <= Math.floorDiv(originX + size + 15, 16); cx++)
                    decorateChunk(pass, cx, cz);

            // Nothing placed: the original tile is returned unchanged with no touched cells, and
            // bake is skipped.
            if (gen.placed.isEmpty()) return new RealResult(tile, null, pass.realChunks);
            // One flag per cell of the 66 by 66 grid, cells -1 to 64, indexed by LodTile.cell.
            boolean[] touched = new boolean[66 * 66];
            LodTile decorated = bake(gen, tile, originX, originZ, step, touched);
            gen.shrink();
            return new RealResult(decorated, touched, pass.realChunks);
        } finally {
            // Runs even when decoration or baking throws.
            levels.give(gen);
        }
    }

    /**
     * Called per biome that lists the feature, with the block at the centre of the chunk being
     * decorated; false for every such biome skips the feature in that chunk.
     */
    public interface FeatureFilter {
        boolean test(PlacedFeature feature, Holder<Biome> biome, int blockX, int blockZ);
    }

    /**
     * The journal passed to placed is the scratch level's own list, cleared before the next
     * placement, so its contents are only valid during the call.
     */
    public interface FeatureCapture {
        /**
         * One capturable placement. {@code kind} packs the decoration step in the high bits
         * and the placement's feature index in the low 16.
         */
        void placed(PlacedFeature feature, int kind, LongArrayList journal, LodGenLevel gen);
    }

    /**
     * Runs capturable features at one block per cell over the 4 by 4 chunks starting at
     * floorDiv(x0 + 1, 16), without structures; for x0 = -1 that is chunks 0 to 3, blocks 0 to 63.
     * Each placement reaches capture separately through placeEach.
     */
    public void probe(LodTile tile, int x0, int z0, BiomeManager biomeManager, FeatureCapture capture) {
        LodGenLevel gen = levels.take();
        try {
            gen.reset(tile, x0, z0, 1, biomeManager);
            gen.hideSnow = false;
            Pass pass = new Pass(gen, biomeManager,
                (feature, biome, blockX, blockZ) -> capturable(feature), capture, false);
            int chunkX = Math.floorDiv(x0 + 1, 16);
            int chunkZ = Math.floorDiv(z0 + 1, 16);
            for (int cz = chunkZ; cz < chunkZ + 4; cz++)
                for (int cx = chunkX; cx < chunkX + 4; cx++) decorateChunk(pass, cx, cz);
            gen.shrink();
        } finally {
            // Leaves the pooled level with journaling off and an empty journal, even if a
            // placement threw, so the next user starts clean.
            gen.journaling = false;
            gen.journal.clear();
            levels.give(gen);
        }
    }

    /**
     * Snow and freeze features and lakes are never handed to a capture.
     */
    private boolean capturable(PlacedFeature feature) {
        return !info(feature).freeze() && !(feature.feature().value() instanceof LakeFeature);
    }

    /**
     * freeze marks a SnowAndFreezeFeature; underground marks an ocean-floor threshold filter whose
     * maximum is below -1; maxY is the lowest resolved top of its height ranges, or
     * Integer.MAX_VALUE without one.
     */
    private record FeatureInfo(boolean freeze, boolean underground, int maxY, boolean rare) {}

    private FeatureInfo info(PlacedFeature feature) {
        return infos.computeIfAbsent(feature, this::classify);
    }

    /**
     * For example a height range topping out at y = 0 gives maxY 0, and decorateChunk then skips
     * the feature in any chunk whose lowest sampled ocean floor is above 8.
     */
    private FeatureInfo classify(PlacedFeature feature) {
        boolean underground = false;
        int maxY = Integer.MAX_VALUE;
        for (PlacementModifier modifier : feature.placement()) {
            if (modifier instanceof HeightRangePlacement range) {
                maxY = Math.min(maxY, maxHeight(range.height()));
            } else if (modifier instanceof SurfaceRelativeThresholdFilter filter
                && (filter.heightmap() == Heightmap.Types.OCEAN_FLOOR
                || filter.heightmap() == Heightmap.Types.OCEAN_FLOOR_WG)
                && filter.maxInclusive() < -1) {
                underground = true;
            }
        }
        Feature<?, ?> root = feature.feature().value();
        boolean rare = false;
        for (PlacementModifier modifier : feature.placement())
            if (modifier instanceof RarityFilter rarity && rarityChance(rarity) >= 16) rare = true;
        return new FeatureInfo(root instanceof SnowAndFreezeFeature, underground, maxY, rare);
    }

    /**
     * Reads the first non-static int field RarityFilter declares, taken as its chance; when none
     * is found or reading fails it gives 0, so the feature is not rare.
     */
    private static int rarityChance(RarityFilter rarity) {
        try {
            for (Field field : RarityFilter.class.getDeclaredFields())
                if (field.getType() == int.class && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    return field.getInt(rarity);
                }
        } catch (ReflectiveOperationException | RuntimeException e) {
            return 0;
        }
        return 0;
    }

    /**
     * Resolves the top of a height provider against this generator's height context: constants
     * directly, other providers through a VerticalAnchor field named maxInclusive anywhere in
     * their class chain. Without one, or on failure, it gives Integer.MAX_VALUE, meaning no height
     * cutoff.
     */
    private int maxHeight(HeightProvider provider) {
        try {
            if (provider instanceof ConstantHeight constant)
                return constant.getValue().resolveY(heightContext);
            for (Class<?> type = provider.getClass(); type != null && type != Object.class; type = type.getSuperclass())
                for (Field field : type.getDeclaredFields())
                    if (field.getName().equals("maxInclusive")
                        && VerticalAnchor.class.isAssignableFrom(field.getType())) {
                        field.setAccessible(true);
                        return ((VerticalAnchor) field.get(provider)).resolveY(heightContext);
                    }
        } catch (ReflectiveOperationException | RuntimeException e) {
            return Integer.MAX_VALUE;
        }
        return Integer.MAX_VALUE;
    }

    /** Scratch state for one decoration pass, reused across its chunks. */
    private final class Pass {
        final LodGenLevel gen;
        final BiomeManager biomeManager;
        final FeatureFilter filter;
        final @Nullable FeatureCapture capture;
        final boolean structures;
        /**
         * Deserialized starts per start chunk, parallel to that chunk's recipe list and filled
         * lazily, so each recipe is loaded at most once per pass.
         */
        final Long2ObjectOpenHashMap<StructureStart[]> loaded = new Long2ObjectOpenHashMap<>();
        /**
         * Freshly computed starts for a chunk whose recipe could not be loaded, computed at most
         * once per chunk per pass.
         */
        final Long2ObjectOpenHashMap<List<StructureStart>> regenerated = new Long2ObjectOpenHashMap<>();
        /**
         * Chunks each feature was placed in, keyed by identity; filled only when there is no
         * capture.
         */
        final Map<PlacedFeature, LongOpenHashSet> realChunks = new IdentityHashMap<>();
        final List<FeatureSorter.StepFeatureData> stepData = steps.get();
        final FeaturePlacer placer;
        /**
         * Its starting seed does not matter: decorateChunk reseeds it from the world seed for
         * every chunk, step and feature.
         */
        final WorldgenRandom random =
            new WorldgenRandom(new XoroshiroRandomSource(RandomSupport.generateUniqueSeed()));
        final Set<Holder<Biome>> biomes = new ObjectArraySet<>();
        final Set<Holder<Biome>> inside = new ObjectArraySet<>();
        final BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        /**
         * Reused result buffer of candidatesNear, overwritten on every call.
         */
        final LongArrayList near = new LongArrayList();
        /**
         * Candidate start chunks for the whole bounded area plus an 8 chunk margin, built on first
         * use.
         */
        @Nullable LongArrayList candidates;
        boolean bounded;
        int minCx, minCz, maxCx, maxCz;
        /**
         * Stays -1 in probe, so the freeze check on level never applies there.
         */
        int level = -1;

        /**
         * Called before the first chunk so candidatesNear scans the rectangle once; a pass never
         * bounded scans around each chunk instead.
         */
        void area(int minCx, int minCz, int maxCx, int maxCz) {
            bounded = true;
            this.minCx = minCx;
            this.minCz = minCz;
            this.maxCx = maxCx;
            this.maxCz = maxCz;
        }

        Pass(LodGenLevel gen, BiomeManager biomeManager, FeatureFilter filter,
            @Nullable FeatureCapture capture, boolean structures) {
            this.gen = gen;
            this.biomeManager = biomeManager;
            this.filter = filter;
            this.capture = capture;
            this.structures = structures;
            this.placer = new FeaturePlacer(gen, generator);
        }
    }

    /**
     * Biomes sampled inside the chunk decide first: if any of them lists the feature, it is placed
     * only if the filter accepts one of those, and the wider sample is not consulted. Only when no
     * inside biome lists it do the biomes around the chunk count. In probe the inside set stays
     * empty, so the wider sample always decides.
     */
    private boolean wanted(Pass pass, PlacedFeature feature, Set<Holder<Biome>> biomes,
        Set<Holder<Biome>> inside, int cx, int cz) {
        boolean listed = false;
        for (Holder<Biome> biome : inside) {
            if (!settings.apply(biome).hasFeature(feature)) continue;
            if (pass.filter.test(feature, biome, cx * 16 + 8, cz * 16 + 8)) return true;
            listed = true;
        }
        if (listed) return false;
        for (Holder<Biome> biome : biomes)
            if (settings.apply(biome).hasFeature(feature)
                && pass.filter.test(feature, biome, cx * 16 + 8, cz * 16 + 8)) return true;
        return false;
    }

    /**
     * Biome of the nearest non-empty cell, searched ring by ring up to 4 cells out within -1 to
     * 64; the max(|dx|, |dz|) test keeps only each ring's edge. Gives 0 when no such cell is
     * found.
     */
    static int nearBiome(LodTile tile, int cx, int cz) {
        for (int r = 1; r <= 4; r++)
            for (int dz = -r; dz <= r; dz++)
                for (int dx = -r; dx <= r; dx++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    int x = cx + dx, z = cz + dz;
                    if (x >= -1 && z >= -1 && x <= 64 && z <= 64 && tile.count(x, z) != 0)
                        return Span.biome(tile.spans[tile.first(x, z)]);
                }
        return 0;
    }

    /**
     * Runs the feature's placement modifiers depth-first and captures each resulting
     * placement on its own.
     */
    private void placeEach(Pass pass, PlacedFeature placed, WorldgenRandom random,
        BlockPos origin, int kind) {
        LodGenLevel gen = pass.gen;
        FeatureCapture capture = pass.capture;
        Feature feature = placed.feature().value();
        List<PlacementModifier> placement = placed.placement();
        PlacementContext context = new PlacementContext(gen, generator, Optional.of(placed));
        ArrayList<BlockPos> positions = new ArrayList<>();
        IntArrayList indices = new IntArrayList();
        ArrayList<BlockPos> modified = new ArrayList<>();

        // With no modifiers the feature is placed once at the chunk origin.
        if (placement.isEmpty()) {
            placeOne(gen, capture, feature, placed, random, origin, kind);
            return;
        }
        // Each stack entry pairs a position with the index of the next modifier to apply; outputs
        // are pushed in reverse so they pop in produced order. A count modifier yielding A then B
        // finishes all of A's later modifiers and placements before B starts.
        positions.add(origin);
        indices.add(0);
        while (!positions.isEmpty()) {
            BlockPos pos = positions.removeLast();
            int modifierIndex = indices.removeInt(indices.size() - 1);
            modified.clear();
            placement.get(modifierIndex).modify(context, random, pos, modified::add);
            int next = modifierIndex + 1;
            if (next < placement.size()) {
                for (int i = modified.size() - 1; i >= 0; i--) {
                    positions.add(modified.get(i));
                    indices.add(next);
                }
            } else {
                for (BlockPos target : modified) placeOne(gen, capture, feature, placed, random, target, kind);
            }
        }
    }

    private void placeOne(LodGenLevel gen, FeatureCapture capture, Feature feature,
        PlacedFeature placed, WorldgenRandom random, BlockPos target, int kind) {
        // The journal is cleared and journaling switched on only around feature.place, so it holds
        // only what this single placement recorded; it is switched off again even if place throws.
        gen.journal.clear();
        gen.journaling = true;
        try {
            feature.place(gen, generator, random, target);
        } finally {
            gen.journaling = false;
        }
        // Placements that recorded nothing are not reported.
        if (!gen.journal.isEmpty()) capture.placed(placed, kind, gen.journal, gen);
    }

    /** Decorates one chunk: structure pieces and features of every visible step. */
    private void decorateChunk(Pass pass, int cx, int cz) {
        LodGenLevel gen = pass.gen;
        Set<Holder<Biome>> biomes = pass.biomes;
        WorldgenRandom random = pass.random;
        List<FeatureSorter.StepFeatureData> stepData = pass.stepData;

        gen.region(cx, cz);
        biomes.clear();
        // Samples a 3 by 3 grid at offsets -8, 8 and 24, reaching half a chunk beyond each side,
        // taking the biome one block below the world-surface height.
        for (int sz = -8; sz < 32; sz += 16)
            for (int sx = -8; sx < 32; sx += 16) {
                int bx = cx * 16 + sx;
                int bz = cz * 16 + sz;
                int h = gen.getHeight(Heightmap.Types.WORLD_SURFACE_WG, bx, bz);
                biomes.add(pass.biomeManager.getBiome(pass.probe.set(bx, h - 1, bz)));
            }
        biomes.retainAll(sourceBiomes);
        // With no biome of the source around it, the chunk gets neither structures nor features.
        if (biomes.isEmpty()) return;
        Set<Holder<Biome>> inside = pass.inside;
        inside.clear();
        // Only passes without a capture sample the inside grid, at offsets 1, 8 and 15.
        if (pass.capture == null) {
            for (int sz = 1; sz < 16; sz += 7)
                for (int sx = 1; sx < 16; sx += 7) {
                    int bx = cx * 16 + sx;
                    int bz = cz * 16 + sz;
                    int h = gen.getHeight(Heightmap.Types.WORLD_SURFACE_WG, bx, bz);
                    inside.add(pass.biomeManager.getBiome(pass.probe.set(bx, h - 1, bz)));
                }
            inside.retainAll(sourceBiomes);
        }

        // Lowest ocean-floor height over a 3 by 3 grid at offsets 1, 8 and 15, compared below with
        // each feature's maxY.
        int floor = Integer.MAX_VALUE;
        for (int sz = 0; sz < 16; sz += 7)
            for (int sx = 0; sx < 16; sx += 7)
                floor = Math.min(floor,
                    gen.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, cx * 16 + sx + 1, cz * 16 + sz + 1));

        // The chunk's minimum corner at the lowest section, which with the world seed gives the
        // decoration seed, so a chunk gets the same sequence whichever pass or thread decorates
        // it.
        BlockPos origin = SectionPos.of(new ChunkPos(cx, cz), world.level.getMinSectionY()).origin();
        long decorationSeed = random.setDecorationSeed(world.seed, origin.getX(), origin.getZ());

        // Full-height box of this chunk; structure pieces are placed clipped to it, and only
        // starts whose box meets it are loaded.
        BoundingBox box = new BoundingBox(cx * 16, world.level.getMinY(), cz * 16,
            cx * 16 + 15, world.level.getMaxY(), cz * 16 + 15);
        List<StructureStart> starts = pass.structures ? startsFor(pass, cx, cz, box) : List.of();
        ChunkPos pos = new ChunkPos(cx, cz);
        // Runs past the enum when the generator has more steps than the enum; those extra indices
        // are never filtered by STEPS.
        int steps = Math.max(GenerationStep.Decoration.values().length, stepData.size());
        for (int stepIndex = 0; stepIndex < steps; stepIndex++) {
            if (stepIndex < STEPS.length && !STEPS[stepIndex]) continue;
            // A step's structures are placed before its features, even when the generator has no
            // feature list for that step.
            if (!starts.isEmpty()) placeStructures(gen, starts, box, pos, random, decorationSeed, stepIndex);
            if (stepIndex >= stepData.size()) continue;
            FeatureSorter.StepFeatureData data = stepData.get(stepIndex);
            // Union of feature indices from all sampled biomes for this step, sorted so features
            // run in the generator's global order; a feature listed by several biomes runs once.
            IntArraySet set = new IntArraySet();
            for (Holder<Biome> biome : biomes) {
                List<HolderSet<PlacedFeature>> features = settings.apply(biome).features();
                if (stepIndex < features.size())
                    for (Holder<PlacedFeature> feature : features.get(stepIndex))
                        set.add(data.indexMapping().applyAsInt(feature.value()));
            }
            int[] sorted = set.toIntArray();
            Arrays.sort(sorted);
            for (int index : sorted) {
                // An index outside the step's feature list, such as a negative one from the
                // mapping, is skipped.
                if (index < 0 || index >= data.features().size()) continue;
                PlacedFeature feature = data.features().get(index);
                // Ore features are never placed here.
                if (feature.feature().value() instanceof AbstractOreFeature) continue;
                FeatureInfo info = info(feature);
                // Snow and freeze are skipped in real passes once level is 1 or more, for example
                // cells 2 blocks wide.
                if (info.freeze() && pass.capture == null && pass.level >= 1) continue;
                if (info.underground()) continue;
                // Height-capped features whose top lies more than 8 blocks below the lowest
                // sampled ocean floor are skipped.
                if (info.maxY() != Integer.MAX_VALUE && info.maxY() + 8 < floor) continue;
                if (!wanted(pass, feature, biomes, inside, cx, cz)) continue;
                // Seeded from chunk, feature index and step, so the outcome does not depend on
                // which other features ran first.
                random.setFeatureSeed(decorationSeed, index, stepIndex);
                // Recorded before placing, so a chunk counts even when the placement writes
                // nothing or throws.
                if (pass.capture == null)
                    pass.realChunks.computeIfAbsent(feature, f -> new LongOpenHashSet())
                        .add(ChunkPos.pack(cx, cz));
                try {
                    if (pass.capture != null)
                        placeEach(pass, feature, random, origin, stepIndex << 16 | index);
                    else
                        pass.placer.placeWithBiomeCheck(feature, random, origin);
                } catch (Throwable e) {
                    /* Failures are counted per feature and logged only on the first one
                       and when the limit is reached. */
                    gen.journaling = false;
                    // Journaling is switched off and resetStubs called so a half-finished
                    // placement does not carry into the next feature.
                    gen.resetStubs();
                    rethrowFatal(e);
                    // The placed-feature registry is queried only for these log lines, falling
                    // back to ? when the feature has no key.
                    int failed = failures.computeIfAbsent(feature, f -> new AtomicInteger()).incrementAndGet();
                    if (failed == 1 && e instanceof StackOverflowError)
                        Farlands.LOG.warn("Distant feature {} overflowed the stack",
                            world.registries.lookupOrThrow(Registries.PLACED_FEATURE)
                                .getResourceKey(feature).map(Object::toString).orElse("?"));
                    else if (failed == 1)
                        Farlands.LOG.debug("Distant feature {} failed",
                            world.registries.lookupOrThrow(Registries.PLACED_FEATURE)
                                .getResourceKey(feature).map(Object::toString).orElse("?"), e);
                    if (failed == FAILURE_LIMIT)
                        Farlands.LOG.info("Distant feature {} keeps failing, it is left out where it fails: {}",
                            world.registries.lookupOrThrow(Registries.PLACED_FEATURE)
                                .getResourceKey(feature).map(Object::toString).orElse("?"), e.toString());
                }
            }
        }
    }

    private void placeStructures(LodGenLevel gen, List<StructureStart> starts, BoundingBox box,
        ChunkPos pos, WorldgenRandom random, long decorationSeed, int stepIndex) {
        // The random is seeded once per structure from its list index, before its first start in
        // this chunk, and that stream carries on through the rest of that structure's starts;
        // structures without a start here leave it untouched.
        List<Structure> structures = structuresByStep.get(stepIndex);
        if (structures == null) return;
        for (int index = 0; index < structures.size(); index++) {
            Structure structure = structures.get(index);
            boolean seeded = false;
            for (StructureStart start : starts) {
                if (start.getStructure() != structure) continue;
                if (!seeded) {
                    random.setFeatureSeed(decorationSeed, index, stepIndex);
                    seeded = true;
                }
                try {
                    placing(structure, start, () -> {
                        start.placeInChunk(gen, world.structures, generator, random, box, pos);
                        return null;
                    });
                } catch (Throwable e) {
                    /* A failing start is skipped; the other starts still place. */
                    gen.resetStubs();
                    rethrowFatal(e);
                    // A stack overflow in a piece is logged without a trace.
                    if (e instanceof StackOverflowError)
                        Farlands.LOG.debug("Distant structure piece overflowed the stack");
                    else
                        Farlands.LOG.debug("Distant structure piece failed", e);
                }
            }
        }
    }

    /**
     * Starts whose bounding box meets this chunk, taken from start chunks within 8 chunks; nothing
     * when structure generation is off or templates are missing.
     */
    private List<StructureStart> startsFor(Pass pass, int cx, int cz, BoundingBox box) {
        if (!world.generateStructures || world.templates == null || pieceContext == null) return List.of();
        LongArrayList candidates = candidatesNear(pass, cx, cz);
        List<StructureStart> out = null;
        for (int i = 0; i < candidates.size(); i++) {
            long chunk = candidates.getLong(i);
            List<StartRecipe> recipes = recipesAt(chunk);
            StructureStart[] loaded = pass.loaded.get(chunk);
            for (int r = 0; r < recipes.size(); r++) {
                StartRecipe recipe = recipes.get(r);
                // Recipes not overlapping the chunk cost only this box test.
                if (!recipe.box.intersects(box)) continue;
                if (loaded == null) {
                    loaded = new StructureStart[recipes.size()];
                    pass.loaded.put(chunk, loaded);
                }
                StructureStart start = loaded[r];
                if (start == null) {
                    // A recipe is turned back into a start from its tag; if that fails, the
                    // chunk's starts are computed again, once per pass, and the one at the same
                    // position is used only when the count matches the recipe list, since position
                    // is the only link between them.
                    start = load(recipe);
                    if (start == null) {
                        List<StructureStart> fresh = pass.regenerated.get(chunk);
                        if (fresh == null) {
                            fresh = computeStartsSafely(ChunkPos.getX(chunk), ChunkPos.getZ(chunk));
                            pass.regenerated.put(chunk, fresh);
                        }
                        if (fresh.size() != recipes.size()) continue;
                        start = fresh.get(r);
                    }
                    loaded[r] = start;
                }
                if (out == null) out = new ArrayList<>(4);
                out.add(start);
            }
        }
        return out == null ? List.of() : out;
    }

    /**
     * Start chunks within 8 chunks of this one. A bounded pass scans its whole area once
     * and filters that list; otherwise the reach around the chunk is scanned directly.
     */
    private LongArrayList candidatesNear(Pass pass, int cx, int cz) {
        if (!pass.bounded) return startCandidates(cx - 8, cz - 8, cx + 8, cz + 8);
        LongArrayList all = pass.candidates;
        if (all == null) {
            all = startCandidates(pass.minCx - 8, pass.minCz - 8, pass.maxCx + 8, pass.maxCz + 8);
            pass.candidates = all;
        }
        // The shared buffer is refilled on each call, so the returned list is valid only until the
        // next chunk asks; at cx = 10 a start at chunk 18 qualifies and one at 19 does not.
        LongArrayList near = pass.near;
        near.clear();
        for (int i = 0; i < all.size(); i++) {
            long chunk = all.getLong(i);
            if (Math.abs(ChunkPos.getX(chunk) - cx) <= 8
                && Math.abs(ChunkPos.getZ(chunk) - cz) <= 8)
                near.add(chunk);
        }
        return near;
    }

    private static boolean isVisibleStep(GenerationStep.Decoration step) {
        return step.ordinal() < STEPS.length && STEPS[step.ordinal()];
    }

    private List<StructurePlacement> visiblePlacements() {
        // Read once so a concurrent publish cannot change the list between the check and the
        // return.
        List<StructurePlacement> placements = visiblePlacements;
        if (placements != null) return placements;
        LinkedHashSet<StructurePlacement> found = new LinkedHashSet<>();
        // A set counts once its first structure in a visible step is found; placements are kept by
        // equality in first-seen order.
        for (Holder<StructureSet> set : world.structureState.possibleStructureSets())
            for (StructureSet.StructureSelectionEntry entry : set.value().structures())
                if (isVisibleStep(entry.structure().value().step())) {
                    found.add(set.value().placement());
                    break;
                }
        placements = List.copyOf(found);
        visiblePlacements = placements;
        return placements;
    }

    /**
     * Candidate start chunks inside the chunk rectangle for every visible placement,
     * sorted by chunk Z then X.
     */
    private LongArrayList startCandidates(int minX, int minZ, int maxX, int maxZ) {
        ChunkGeneratorStructureState state = world.structureState;
        long seed = state.getLevelSeed();
        LongOpenHashSet found = new LongOpenHashSet();
        for (StructurePlacement placement : visiblePlacements()) {
            try {
                collectCandidates(state, seed, placement, minX, minZ, maxX, maxZ, found);
            } catch (Throwable e) {
                rethrowFatal(e);
                // A placement that throws contributes nothing and is warned about once per
                // placement class; the remaining placements still run.
                if (failedPlacements.add(placement.getClass()))
                    Farlands.LOG.warn("Distant structure placement {} failed: {}",
                        placement.getClass().getName(), e.toString());
            }
        }
        LongArrayList sorted = new LongArrayList(found);
        sorted.sort((a, b) -> {
            int byZ = Integer.compare(ChunkPos.getZ(a), ChunkPos.getZ(b));
            return byZ != 0 ? byZ : Integer.compare(ChunkPos.getX(a), ChunkPos.getX(b));
        });
        return sorted;
    }

    private void collectCandidates(ChunkGeneratorStructureState state, long seed,
        StructurePlacement placement, int minX, int minZ, int maxX, int maxZ, LongOpenHashSet out) {
        /* Concrete classes are matched by exact identity; anything else is tested chunk by chunk. */
        LongArrayList found = new LongArrayList();
        if (placement.getClass() == RandomSpreadStructurePlacement.class) {
            RandomSpreadStructurePlacement spread = (RandomSpreadStructurePlacement) placement;
            // Random spread yields one potential chunk per spacing-sized region; regions from
            // floorDiv(min, spacing) to floorDiv(max, spacing) are asked and only chunks inside
            // the rectangle kept. With spacing 32 and X from -8 to 8, regions at -32 and 0 are
            // asked. These are only candidates: computeStarts still calls isStructureChunk.
            int spacing = spread.spacing();
            for (int rz = Math.floorDiv(minZ, spacing); rz <= Math.floorDiv(maxZ, spacing); rz++)
                for (int rx = Math.floorDiv(minX, spacing); rx <= Math.floorDiv(maxX, spacing); rx++) {
                    ChunkPos chunk = spread.getPotentialStructureChunk(seed, rx * spacing, rz * spacing);
                    if (chunk.x() >= minX && chunk.x() <= maxX && chunk.z() >= minZ && chunk.z() <= maxZ)
                        found.add(ChunkPos.pack(chunk.x(), chunk.z()));
                }
        } else if (placement.getClass() == ConcentricRingsStructurePlacement.class) {
            List<ChunkPos> ring = state.getRingPositionsFor((ConcentricRingsStructurePlacement) placement);
            // Without computed ring positions for this placement there are no candidates.
            if (ring == null) return;
            for (ChunkPos chunk : ring)
                if (chunk.x() >= minX && chunk.x() <= maxX && chunk.z() >= minZ && chunk.z() <= maxZ)
                    found.add(ChunkPos.pack(chunk.x(), chunk.z()));
        } else if (placement.getClass() == DimensionOriginStructurePlacement.class) {
            ChunkPos chunk = state.getDimensionOrigin();
            if (chunk.x() >= minX && chunk.x() <= maxX && chunk.z() >= minZ && chunk.z() <= maxZ)
                found.add(ChunkPos.pack(chunk.x(), chunk.z()));
        } else {
            // One isStructureChunk call per chunk of the rectangle, 17 by 17 for a single
            // unbounded chunk.
            for (int sz = minZ; sz <= maxZ; sz++)
                for (int sx = minX; sx <= maxX; sx++)
                    if (placement.isStructureChunk(state, sx, sz)) found.add(ChunkPos.pack(sx, sz));
        }
        // Candidates are gathered locally first, so a placement that throws part way adds none to
        // the shared set.
        out.addAll(found);
    }

    private List<StartRecipe> recipesAt(long key) {
        List<StartRecipe> recipes = structureStarts.get(key);
        if (recipes == null) {
            List<StructureStart> starts = computeStartsSafely(ChunkPos.getX(key), ChunkPos.getZ(key));
            if (starts.isEmpty()) recipes = List.of();
            else {
                ArrayList<StartRecipe> built = new ArrayList<>(starts.size());
                for (StructureStart start : starts) built.add(new StartRecipe(start));
                recipes = List.copyOf(built);
            }
            // Past 400,000 chunks the whole cache is dropped rather than evicting entries; later
            // lookups recompute.
            if (structureStarts.size() > 400_000) structureStarts.clear();
            // Two threads may compute the same chunk; putIfAbsent keeps the first list, so every
            // caller sees one list and one recipe order.
            List<StartRecipe> raced = structureStarts.putIfAbsent(key, recipes);
            if (raced != null) recipes = raced;
        }
        return recipes;
    }

    private List<StructureStart> computeStartsSafely(int cx, int cz) {
        try {
            return computeStarts(cx, cz);
        } catch (Throwable e) {
            rethrowFatal(e);
            /* A chunk whose starts fail to compute simply has none. */
            return List.of();
        }
    }

    private @Nullable StructureStart load(StartRecipe recipe) {
        StructurePieceSerializationContext context = pieceContext;
        if (context == null) return null;
        try {
            CompoundTag tag = recipe.tag(context);
            if (tag == null) return null;
            // The cached tag is copied so the loader works on its own tag and the recipe's tag
            // stays intact for later loads; an invalid or failed load gives null, which startsFor
            // answers by recomputing.
            StructureStart start =
                StructureStart.loadStaticStart(context, tag.copy(), world.seed);
            return start != null && start.isValid() ? start : null;
        } catch (Throwable e) {
            rethrowFatal(e);
            return null;
        }
    }

    /**
     * One chunk's starts: at most one per structure set with a visible structure whose
     * placement picks this chunk, in set order.
     */
    private List<StructureStart> computeStarts(int cx, int cz) {
        ChunkGeneratorStructureState state = world.structureState;
        List<StructureStart> out = null;
        Climate.Sampler climate = null;
        for (Holder<StructureSet> set : state.possibleStructureSets()) {
            List<StructureSet.StructureSelectionEntry> entries = set.value().structures();
            boolean visible = false;
            for (StructureSet.StructureSelectionEntry entry : entries)
                visible |= isVisibleStep(entry.structure().value().step());
            if (!visible) continue;
            StructurePlacement placement = set.value().placement();
            if (!placement.isStructureChunk(state, cx, cz)) continue;
            // The climate sampler is made only once a placement picks this chunk, then shared by
            // every set tried for it.
            if (climate == null)
                climate = state.randomState().createClimateSampler(
                    SamplerContext.builder().enableCaches().build());
            StructureStart start = chooseStart(state, entries, cx, cz, climate);
            if (start != null) {
                if (out == null) out = new ArrayList<>(2);
                out.add(start);
            }
        }
        return out == null ? List.of() : out;
    }

    private @Nullable StructureStart chooseStart(ChunkGeneratorStructureState state,
        List<StructureSet.StructureSelectionEntry> entries, int cx, int cz,
        Climate.Sampler climate) {
        // A single entry is tried directly, without a draw.
        if (entries.size() == 1) return tryStart(state, entries.getFirst(), cx, cz, climate);
        ArrayList<StructureSet.StructureSelectionEntry> options = new ArrayList<>(entries);
        // The draw uses the large-feature seed of level seed and chunk, so the choice for a chunk
        // does not depend on call order.
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
        random.setLargeFeatureSeed(state.getLevelSeed(), cx, cz);
        int total = 0;
        for (StructureSet.StructureSelectionEntry option : options) total += option.weight();
        // A pick that yields no valid start is removed with its weight and the draw repeats. With
        // weights 3 and 1 the total is 4: draws 0 to 2 pick the first entry, 3 the second; if the
        // first fails, the next draw is over total 1 and picks the second. All-zero weights, or
        // every entry failing, give null.
        while (!options.isEmpty() && total > 0) {
            int choice = random.nextInt(total);
            int index = 0;
            for (StructureSet.StructureSelectionEntry option : options) {
                choice -= option.weight();
                if (choice < 0) break;
                index++;
            }
            // Keeps the index in range if the loop runs off the end.
            index = Math.min(index, options.size() - 1);
            StructureSet.StructureSelectionEntry picked = options.get(index);
            StructureStart start = tryStart(state, picked, cx, cz, climate);
            if (start != null) return start;
            options.remove(index);
            total -= picked.weight();
        }
        return null;
    }

    private @Nullable StructureStart tryStart(ChunkGeneratorStructureState state,
        StructureSet.StructureSelectionEntry entry, int cx, int cz, Climate.Sampler climate) {
        Structure structure = entry.structure().value();
        // Structures outside the replayed steps are never generated here.
        if (!isVisibleStep(structure.step())) return null;
        // Generated at reference count 0, limited to the structure's own biomes, and serialized
        // through locked.
        StructureStart start = locked(structure, () -> structure.generate(entry.structure(),
            world.dimension, world.registries, generator, generator.getBiomeSource(),
            climate, state.randomState(), world.templates, state.getLevelSeed(),
            new ChunkPos(cx, cz), 0, world.level, structure.biomes()::contains));
        // The first valid start with pieces records for its class whether they share static state;
        // later starts do not change it.
        if (start.isValid() && !start.getPieces().isEmpty())
            START_SHARED.putIfAbsent(structure.getClass(), sharedState(start));
        return start.isValid() ? start : null;
    }

    /**
     * Sky light at {@code y} in a cell: full above its spans, the span's own value inside
     * it, lowered with depth inside fluid.
     */
    private static int skyAt(LodTile tile, int cx, int cz, int y) {
        int from = tile.first(cx, cz);
        int count = tile.count(cx, cz);
        // Spans are walked from the first, the top one, downwards; a y in a gap between spans also
        // gets 15.
        for (int i = 0; i < count; i++) {
            long span = tile.spans[from + i];
            if (Span.top(span) <= y) return 15;
            // Inside fluid the span's sky value drops one per block below its top: a water span
            // with top 64 and sky 15 gives 12 at y = 60.
            if (Span.bottom(span) <= y)
                return Block.stateById(Span.state(span)).getFluidState().isEmpty()
                    ? Span.sky(span)
                    : Math.max(0, Span.sky(span) - (Span.top(span) - 1 - y));
        }
        return 15;
    }

    /** Rebuilds the cells that placed blocks changed, from one chosen block column per cell. */
    private LodTile bake(LodGenLevel gen, LodTile tile, int originX, int originZ, int step, boolean[] touched) {
        Long2IntOpenHashMap columnTop = new Long2IntOpenHashMap();
        Long2IntOpenHashMap columnBottom = new Long2IntOpenHashMap();
        columnTop.defaultReturnValue(Integer.MIN_VALUE);
        columnBottom.defaultReturnValue(Integer.MAX_VALUE);
        for (var entry : gen.placed.long2ObjectEntrySet()) {
            long key = entry.getLongKey();
            int x = BlockPos.getX(key), y = BlockPos.getY(key), z = BlockPos.getZ(key);
            long column = ChunkPos.pack(x, z);
            // Only blocks with a stored shape raise a column's top, while every placed block, air
            // included, can lower its bottom, so removed blocks are rewritten too.
            if (BlockShapes.stored(entry.getValue()) != -1)
                columnTop.put(column, Math.max(columnTop.get(column), y));
            columnBottom.put(column, Math.min(columnBottom.get(column), y));
        }

        /* Only the cell containing each touched column is rebuilt. */
        Long2LongOpenHashMap chosen = new Long2LongOpenHashMap();
        chosen.defaultReturnValue(Long.MIN_VALUE);
        Long2IntOpenHashMap chosenTop = new Long2IntOpenHashMap();
        chosenTop.defaultReturnValue(Integer.MIN_VALUE);
        // Sorted key order makes the choice per cell independent of hash iteration order.
        long[] columns = columnBottom.keySet().toLongArray();
        Arrays.sort(columns);
        for (long column : columns) {
            int x = ChunkPos.getX(column);
            int z = ChunkPos.getZ(column);
            // With step 4 and originX 1, block x 9 falls in cell floorDiv(8, 4) = 2 and x 0 in
            // cell -1.
            int cx = Math.floorDiv(x - originX, step);
            int cz = Math.floorDiv(z - originZ, step);
            if (cx < -1 || cz < -1 || cx > 64 || cz > 64) continue;
            long cell = ChunkPos.pack(cx, cz);
            /* An empty cell gains nothing from a column without stored blocks. */
            boolean empty = tile.count(cx, cz) == 0;
            if (empty && columnTop.get(column) == Integer.MIN_VALUE) continue;
            /* The column's top: its highest stored placed block, or the cell's surface if higher. */
            int t = empty ? columnTop.get(column) : Math.max(columnTop.get(column), tile.topY(cx, cz) - 1);
            int known = chosenTop.get(cell);
            /* The first column of a cell stays unless another sits at the cell centre and
               is about as high, or is clearly higher. */
            boolean centre = (x - originX - cx * step) == step / 2
                && (z - originZ - cz * step) == step / 2;
            // With step 4 the centre is offset 2 in both axes; if the kept column tops at 71, a
            // centre column replaces it from 69 up and any other column only above 74. With step 1
            // every column is its own cell.
            if (chosen.get(cell) == Long.MIN_VALUE || step == 1
                || (centre && t >= known - 2) || t > known + 3) {
                chosen.put(cell, column);
                chosenTop.put(cell, t);
            }
        }

        // The builder starts as a copy of the tile, so cells not chosen keep their spans.
        TileBuilder builder = TileBuilder.borrow();
        builder.copyFrom(tile);
        // The window goes back to its pool even if fill throws.
        BlockState[] window = windows.take();
        try {
            return fill(gen, tile, chosen, columnTop, columnBottom, builder, window, touched);
        } finally {
            windows.give(window);
        }
    }

    private LodTile fill(LodGenLevel gen, LodTile tile,
        Long2LongOpenHashMap chosen, Long2IntOpenHashMap columnTop, Long2IntOpenHashMap columnBottom,
        TileBuilder builder, BlockState[] window, boolean[] touched) {

        for (var entry : chosen.long2LongEntrySet()) {
            int cx = ChunkPos.getX(entry.getLongKey());
            int cz = ChunkPos.getZ(entry.getLongKey());
            long column = entry.getLongValue();
            int x = ChunkPos.getX(column);
            int z = ChunkPos.getZ(column);
            int placedTop = columnTop.get(column);
            int placedBottom = columnBottom.get(column);
            int baseTop = tile.topY(cx, cz);
            // A cell with neither a surface nor a stored placed block has nothing to rebuild.
            if (baseTop == Integer.MIN_VALUE && placedTop == Integer.MIN_VALUE) continue;

            // The slice runs from the higher of the top stored placed block and the surface block,
            // clipped to the build height, down to the lower of the lowest placed block and the
            // surface block, at most WINDOW blocks. With baseTop 65, a tree from 65 to 72 and
            // lowest placed block 64, high is 72 and low 64: nine blocks.
            int high = Math.min(world.level.getMaxY(),
                baseTop == Integer.MIN_VALUE ? placedTop : Math.max(placedTop, baseTop - 1));
            int low = Math.max(high - WINDOW + 1,
                baseTop == Integer.MIN_VALUE ? placedBottom : Math.min(baseTop - 1, placedBottom));
            // An empty cell borrows a biome from nearBiome.
            int biome = tile.count(cx, cz) > 0 ? Span.biome(tile.spans[tile.first(cx, cz)]) : nearBiome(tile, cx, cz);
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            boolean solid = false;
            for (int y = low; y <= high; y++) {
                BlockState placed = gen.placed.get(pos.set(x, y, z).asLong());
                // At each height a placed block wins over the generated base state.
                window[y - low] = placed != null ? placed : gen.baseState(x, y, z);
                // Only placed blocks that are neither air nor loose set solid, so a cell with only
                // such additions is rebuilt but not flagged touched.
                if (placed != null && !placed.isAir()
                    && !FeatureStamper.loose(Block.getId(placed))) solid = true;
            }
            builder.begin();
            // Blocks without a stored shape are skipped; each remaining block becomes its own
            // one-block span, written top-down, with sky light from the original tile and the
            // block's own light emission.
            for (int y = high; y >= low; y--) {
                int id = BlockShapes.stored(window[y - low]);
                if (id == -1) continue;
                BlockState state = Block.stateById(id);
                builder.add(Span.pack(y + 1, y, id, biome, skyAt(tile, cx, cz, y), state.getLightEmission()));
            }
            int from = tile.first(cx, cz);
            int count = tile.count(cx, cz);
            for (int i = 0; i < count; i++) {
                long span = tile.spans[from + i];
                // Original spans wholly inside the slice are replaced; one reaching into it is cut
                // at low, so with low 64 a span from 60 to 65 becomes 60 to 64.
                if (Span.bottom(span) >= low) continue;
                if (Span.top(span) > low) span = Span.withTop(span, low);
                builder.add(span);
            }
            builder.end(cx, cz);
            if (solid) touched[LodTile.cell(cx, cz)] = true;
        }
        // Built with the original tile's level, position, real mask and completeness.
        return builder.build(tile.level, tile.tx, tile.tz, tile.realMask, tile.complete);
    }

    /**
     * Result of {@link #decorateReal}: the tile, the cells where anything solid grew, and
     * the chunks each feature was placed in.
     */
    public record RealResult(LodTile tile, boolean @Nullable [] touched, Map<PlacedFeature, LongOpenHashSet> realChunks) {}

    /** A structure start kept by its bounding box; serialized to a tag the first time one is asked for. */
    private static final class StartRecipe {
        /**
         * Kept apart from the start so startsFor can test overlap without deserializing.
         */
        final BoundingBox box;
        private @Nullable StructureStart origin;
        private @Nullable CompoundTag tag;

        /**
         * Holds the live start only until the first tag request.
         */
        StartRecipe(StructureStart origin) {
            this.origin = origin;
            this.box = origin.getBoundingBox();
        }

        /**
         * Synchronized so concurrent requests serialize the start once; origin is cleared before
         * serializing, so after a failure the tag stays null and load keeps answering null.
         */
        synchronized @Nullable CompoundTag tag(StructurePieceSerializationContext context) {
            StructureStart start = origin;
            if (start != null) {
                origin = null;
                try {
                    tag = start.createTag(context, start.getChunkPos());
                } catch (Throwable e) {
                    rethrowFatal(e);
                    tag = null;
                }
            }
            return tag;
        }
    }
}
