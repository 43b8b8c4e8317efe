package net.calnolor.farlands.gen;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.attribute.EnvironmentAttributeReader;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.ticks.BlackholeTickAccess;
import net.minecraft.world.ticks.LevelTickAccess;
import net.calnolor.farlands.lod.LodTile;
import net.calnolor.farlands.lod.Span;

import org.jspecify.annotations.Nullable;

/**
 * A world generation level backed by a baked LOD tile. Reads fall through an
 * overlay of placed blocks to the tile's spans, heightmaps are cached per column,
 * and chunk lookups answer with stub chunks whose heights come from the generator.
 */

final class LodGenLevel implements WorldGenLevel {

    /**
     * The bottom-of-world filler in baseState uses defaultBlock, not this constant.
     */
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private static final BlockState VOID_AIR = Blocks.VOID_AIR.defaultBlockState();

    // cached, values() allocates on every call
    private static final Heightmap.Types[] TYPES = Heightmap.Types.values();
    // heightmap types present after the parent of the features status; setBlock keeps these current
    private static final Heightmap.Types[] LIVE =
            ChunkStatus.FEATURES.getParent().heightmapsAfter().toArray(new Heightmap.Types[0]);

    /**
     * Overlay of blocks written through setBlock, keyed by BlockPos.asLong; reads check it before
     * the tile.
     */
    final Long2ObjectOpenHashMap<BlockState> placed = new Long2ObjectOpenHashMap<>();
    // positions written while journaling is on
    final LongArrayList journal = new LongArrayList();
    /**
     * When true, setBlock appends every accepted write to journal, repeats included.
     */
    boolean journaling;
    /**
     * Column heights for columns outside the bounds. Inside the bounds the columnHeights array is
     * used instead.
     */
    private final Long2IntOpenHashMap heights = new Long2IntOpenHashMap();
    private final Long2IntOpenHashMap terrain = new Long2IntOpenHashMap(); // cached generator base heights
    private final BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();

    private final GenWorld world;
    private final Level level; // source of seaLevel, height, dimensionType, worldBorder, environmentAttributes
    private LodTile tile;
    private int originX, originZ, step;
    // region bounds in block coordinates: the tile's area plus a 16 block margin
    private int minX, minZ, maxX, maxZ;

    // cached column heights per type inside the bounds
    private int[] columnHeights = new int[0];
    private int heightWidth, heightArea;

    private BiomeManager biomeManager;
    boolean hideSnow;
    private final PositionalRandomFactory regionRandoms;
    private RandomSource random;

    private final BlockState defaultBlock;

    // stub chunks handed out by getChunk
    private final Long2ObjectOpenHashMap<ProtoChunk> stubs = new Long2ObjectOpenHashMap<>();



    LodGenLevel(GenWorld world, BlockState defaultBlock) {

        this.world = world;
        this.level = world.level;
        this.defaultBlock = defaultBlock;
        // Integer.MIN_VALUE marks a missing entry, so a single get() both looks up and tests for
        // absence.
        heights.defaultReturnValue(Integer.MIN_VALUE);
        terrain.defaultReturnValue(Integer.MIN_VALUE);
        regionRandoms = world.randomState.getOrCreateRandomFactory(Identifier.withDefaultNamespace("worldgen_region_random"));
        // Until region() is called, the random is seeded from the world origin.
        this.random = regionRandoms.at(0, 0, 0);

    }



    /**
     * Reseeds the random from the origin block of the given chunk.
     */

    void region(int chunkX, int chunkZ) {
        // chunkX << 4 is the chunk's lowest block coordinate: chunk 3 gives 48, chunk -1 gives
        // -16.
        random = regionRandoms.at(chunkX << 4, 0, chunkZ << 4);
    }

    /**
     * Aims the level at one tile: the overlay and stubs are cleared, the bounds move,
     * and the column height array is sized and filled with the unset sentinel.
     */

    void reset(LodTile tile, int cellMinusOneX, int cellMinusOneZ, int step, BiomeManager biomeManager) {

        this.tile = tile;
        // The parameter is where cell -1 starts, so cell 0 starts one step later: -8 with step 8
        // gives originX 0.
        this.originX = cellMinusOneX + step;
        this.originZ = cellMinusOneZ + step;
        this.step = step;
        this.biomeManager = biomeManager;
        hideSnow = false;
        placed.clear();
        heights.clear();
        stubs.clear();

        // A tile is 64 cells wide. With step 4 that is 256 blocks, and the bounds span 256 + 32 =
        // 288.
        int size = 64 * step;
        minX = originX - 16;
        minZ = originZ - 16;
        maxX = originX + size + 16;
        maxZ = originZ + size + 16;

        heightWidth = maxX - minX;
        heightArea = heightWidth * (maxZ - minZ);

        // With step 4 the area is 288 * 288 = 82944 columns per heightmap type.
        int needed = heightArea * TYPES.length; // every (type, column) slot starts sentinel
        // The array only grows and is reused across resets, so only the prefix in use is refilled.
        if (columnHeights.length < needed) columnHeights = new int[needed];
        Arrays.fill(columnHeights, 0, needed, Integer.MIN_VALUE);
    }

    /**
     * The array slot for a (type, column), or -1 outside the bounds, where the
     * heights map is used instead.
     */

    private int heightSlot(Heightmap.Types type, int x, int z) {
        // Slots are laid out type-major, then by z row, then by x. The column (minX + 2, minZ + 1)
        // of ordinal 0 is slot heightWidth + 2.
        return !inside(x, z) ? -1 : type.ordinal() * heightArea + (z - minZ) * heightWidth + (x - minX);
    }

    /**
     * Clears the overlay and the outside heights and trims their capacity.
     */

    void shrink() {
        // trim(4096) keeps the maps from holding on to a large table after a big tile.
        placed.clear();                 placed.trim(4096);
        heights.clear();                heights.trim(4096);
    }

    // tile cell of a block coordinate, clamped to -1..64
    private int cellX(int x) { return Math.max(-1, Math.min(64, Math.floorDiv(x - originX, step))); }
    /**
     * floorDiv rounds negatives down, so the block just before the origin falls in cell -1. Margin
     * columns clamp to the edge cells -1 and 64.
     */
    private int cellZ(int z) { return Math.max(-1, Math.min(64, Math.floorDiv(z - originZ, step))); }

    /**
     * The state the tile holds at these coordinates, with snow hidden when asked.
     */

    BlockState baseState(int x, int y, int z) {

        // Heights above or below the build range read as void air, never as tile content.
        if (isOutsideBuildHeight(y)) return VOID_AIR;

        int cx = cellX(x);
        int cz = cellZ(z);
        int from = tile.first(cx, cz);
        int count = tile.count(cx, cz);

        // An empty cell is air except for the single bottom layer at minY.
        if (count == 0) return y < level.getMinY() + 1 ? defaultBlock : AIR;

        // Spans run from highest to lowest. Top is exclusive and bottom inclusive, so any gap
        // between spans reads as air.
        for (int i = 0; i < count; i++) {
            long span = tile.spans[from + i];
            if (y >= Span.top(span)) return AIR;
            if (y >= Span.bottom(span)) {
                BlockState state = Block.stateById(Span.state(span));
                return hideSnow && state.is(Blocks.SNOW) ? AIR : state;
            }
        }

        // below every span: air, unless the lowest span reaches the bottom of the world
        return Span.bottom(tile.spans[from + count - 1]) > level.getMinY() ? AIR : defaultBlock;

    }

    /**
     * The top of the first span in the cell that passes the heightmap's test,
     * skipping hidden snow, or the bottom of the world.
     */

    int baseHeight(Heightmap.Types type, int x, int z) {

        int cx = cellX(x);
        int cz = cellZ(z);
        int from = tile.first(cx, cz);
        int count = tile.count(cx, cz);

        // Each heightmap type decides through its own predicate which states count as the column
        // top.
        Predicate<BlockState> test = type.isOpaque();
        // An empty cell holds defaultBlock at minY, as baseState reports.
        if (count == 0 && test.test(defaultBlock)) return level.getMinY() + 1;
        for (int i = 0; i < count; i++) {
            long span = tile.spans[from + i];
            BlockState state = Block.stateById(Span.state(span));
            // Hidden snow is skipped, so the height drops to the span beneath it.
            if (hideSnow && state.is(Blocks.SNOW)) continue;
            if (test.test(state)) return Span.top(span);
        }

        return level.getMinY();

    }

    boolean inside(int x, int z) {
        return x >= minX && x < maxX && z >= minZ && z < maxZ;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // A placed block wins over the tile at the same position, even when it is air.
        BlockState override = placed.get(pos.asLong());
        return override != null ? override : baseState(pos.getX(), pos.getY(), pos.getZ());
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /**
     * Cached column height: the array inside the bounds, the heights map outside.
     * setBlock keeps the live types current.
     */

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {

        int slot = heightSlot(type, x, z);
        if (slot >= 0) { // inside answers from the array
            int cached = columnHeights[slot];
            if (cached != Integer.MIN_VALUE) return cached;
            int base = baseHeight(type, x, z);
            columnHeights[slot] = base;
            return base;
        }

        // The type ordinal sits in the top six bits, so each type gets its own key for the same
        // column.
        long key = (long) type.ordinal() << 58 ^ ChunkPos.pack(x, z);
        int known = heights.get(key);
        if (known != Integer.MIN_VALUE) return known;

        int base = baseHeight(type, x, z);
        heights.put(key, base);
        return base;

    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int updateLimit) {

        // Writes outside the bounds are dropped and report false, which matches ensureCanWrite.
        if (!inside(pos.getX(), pos.getZ())) return false;
        if (pos.getY() < getMinY() || pos.getY() > getMaxY()) return false;

        placed.put(pos.asLong(), state);
        // Positions are logged before the heights are updated.
        if (journaling) journal.add(pos.asLong());

        // Only the LIVE types are kept current. Other types keep whatever value was cached before
        // the write.
        for (Heightmap.Types type : LIVE) {

            // This call fills the slot first. The slot is never -1 here, because the bounds check
            // above rejects outside columns.
            int current = getHeight(type, pos.getX(), pos.getZ());
            int slot = heightSlot(type, pos.getX(), pos.getZ());

            if (type.isOpaque().test(state)) { // raise the top if placed above it
                // The height is one above the top passing block: a block at y 70 gives 71.
                if (pos.getY() + 1 > current) columnHeights[slot] = pos.getY() + 1;
                continue;
            }

            // Only replacing the block directly under the height (y == current - 1) can lower it.
            if (pos.getY() + 1 != current) continue; // removing below the top changes nothing

            // the top block was replaced, scan down for the new top
            columnHeights[slot] = below(type, pos.getX(), pos.getY(), pos.getZ());

        }

        return true;

    }

    /**
     * Scans down through the overlay and the tile, returning the first passing y + 1. If nothing
     * passes it returns minY, and the cost is at most one read per layer.
     */
    private int below(Heightmap.Types type, int x, int y, int z) {

        Predicate<BlockState> test = type.isOpaque();
        BlockPos.MutableBlockPos pos = scan;

        for (int below = y - 1; below >= getMinY(); below--) {
            if (test.test(getBlockState(pos.set(x, below, z)))) return below + 1;
        }

        return level.getMinY();

    }

    @Override
    public boolean ensureCanWrite(BlockPos pos) {
        return inside(pos.getX(), pos.getZ());
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        // The flags and update limit are ignored by setBlock.
        return setBlock(pos, AIR, 3, 512);
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropResources, @Nullable Entity breaker, int updateLimit) {
        // Destroying air writes nothing and reports false.
        return !getBlockState(pos).isAir() && setBlock(pos, AIR, 3, updateLimit);
    }

    @Override
    public boolean isStateAtPosition(BlockPos pos, Predicate<BlockState> predicate) {
        return predicate.test(getBlockState(pos));
    }

    @Override
    public boolean isFluidAtPosition(BlockPos pos, Predicate<FluidState> predicate) {
        return predicate.test(getFluidState(pos));
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return null;
    }

    @Override
    public long getSeed() {
        return world.seed;
    }

    @Override
    public ServerLevel getLevel() {
        return world.serverLevel;
    }

    @Override
    public long nextSubTickCount() {
        return 0;
    }

    @Override
    public LevelTickAccess<Block> getBlockTicks() {
        return BlackholeTickAccess.emptyLevelList();
    }

    @Override
    public LevelTickAccess<Fluid> getFluidTicks() {
        return BlackholeTickAccess.emptyLevelList();
    }

    @Override
    public LevelData getLevelData() {
        return level.getLevelData();
    }

    @Override
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        // Difficulty is built with zero time and moon values, so it depends only on the level's
        // difficulty.
        return new DifficultyInstance(level.getDifficulty(), 0L, 0L, 0.0F);
    }

    @Override
    public @Nullable MinecraftServer getServer() {
        return level.getServer();
    }

    @Override
    public ChunkSource getChunkSource() {
        return level.getChunkSource();
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    @Override
    public void playSound(@Nullable Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double xd, double yd, double zd) {}
    @Override
    public void levelEvent(@Nullable Entity source, int type, BlockPos pos, int data) {}
    @Override
    public void gameEvent(Holder<GameEvent> gameEvent, Vec3 position, GameEvent.Context context) {}

    @Override
    public RegistryAccess registryAccess() {
        return world.registries;
    }

    @Override
    public FeatureFlagSet enabledFeatures() {
        return level.enabledFeatures();
    }

    @Override
    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> type, AABB bb, Predicate<? super T> selector) {
        return Collections.emptyList();
    }

    @Override
    public List<Entity> getEntities(@Nullable Entity except, AABB bb, @Nullable Predicate<? super Entity> selector) {
        return Collections.emptyList();
    }

    @Override
    public List<? extends Player> players() {
        return Collections.emptyList();
    }

    /**
     * Answers with a cached stub chunk, or null when loading is not allowed.
     */

    @Override
    public @Nullable ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean loadOrGenerate) {

        // Without loadOrGenerate no chunk is returned, even one already cached.
        if (!loadOrGenerate) return null;

        long key = ChunkPos.pack(chunkX, chunkZ);
        ProtoChunk stub = stubs.get(key);
        if (stub == null) {
            // keep the stub cache bounded
            if (stubs.size() >= 64) stubs.clear();
            stub = new StubChunk(this, new ChunkPos(chunkX, chunkZ));
            stubs.put(key, stub);
        }

        return stub;

    }

    /**
     * The generator's base height at a column, cached.
     */

    int terrainHeight(Heightmap.Types type, int x, int z) {

        // This uses the same key scheme as getHeight. The cache is not cleared by reset, because
        // the generator height depends only on the column.
        long key = (long) type.ordinal() << 58 ^ ChunkPos.pack(x, z);
        int known = terrain.get(key);
        if (known != Integer.MIN_VALUE) return known;

        int height = world.generator.getBaseHeight(x, z, type, level, world.randomState);
        // The cache is dropped wholesale at 4096 entries rather than evicted per entry.
        if (terrain.size() >= 4096) terrain.clear();
        terrain.put(key, height);
        return height;

    }

    void resetStubs() {
        stubs.clear();
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        // Every chunk counts as present, since getChunk builds stubs on demand.
        return true;
    }

    @Override
    public int getSkyDarken() {
        return 0;
    }

    @Override
    public BiomeManager getBiomeManager() {
        return biomeManager;
    }

    @Override
    public Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ) {
        return biomeManager.getNoiseBiomeAtQuart(quartX, quartY, quartZ);
    }

    @Override
    public boolean isClientSide() {
        return false;
    }

    @Override
    public int getSeaLevel() {
        return level.getSeaLevel();
    }

    @Override
    public DimensionType dimensionType() {
        return level.dimensionType();
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return LevelLightEngine.EMPTY;
    }

    @Override
    public WorldBorder getWorldBorder() {
        return level.getWorldBorder();
    }

    @Override
    public int getMinY() {
        return level.getMinY();
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }

    @Override
    public EnvironmentAttributeReader environmentAttributes() {
        return level.environmentAttributes();
    }

    /**
     * A proto chunk whose heightmap answers come from the generator's base height,
     * one below it.
     */

    private static final class StubChunk extends ProtoChunk {

        private final LodGenLevel owner;

        StubChunk(LodGenLevel owner, ChunkPos pos) {
            super(pos, UpgradeData.EMPTY, owner.level, owner.world.palettes, null);
            this.owner = owner;
        }

        @Override
        public int getHeight(Heightmap.Types type, int x, int z) {
            // x & 15 gives the local column, so -1 maps to 15. A generator height of 64 answers
            // 63.
            return owner.terrainHeight(type, getPos().getMinBlockX() + (x & 15),
                    getPos().getMinBlockZ() + (z & 15)) - 1;
        }

    }

}
