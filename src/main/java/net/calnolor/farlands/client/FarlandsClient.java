/*
 * Runs the client side of the distant terrain (LOD) system as one lazily created instance. The
 * game calls tick() each client tick; it switches or rebuilds the LodWorld when the level, the
 * remote worldgen version or the generation settings change, reconciles the set of loaded chunks,
 * and queues a flush of dirty tiles on the worker pool. Chunk load and unload events feed chunks
 * to ChunkIngest for the current level only. While no level is loaded, the warm-up path builds a
 * terrain source on the integrated server and pre-generates tiles around spawn, which switchLevel
 * adopts if the settings and biome ids still match. Each frame needs prepare() before
 * render/renderFluid or, in shader mode, irisPhase(); adjustFog and extendFar stretch fog and the
 * far plane out to the LOD reach.
 */
package net.calnolor.farlands.client;

import com.mojang.renderpearl.api.commands.RenderPass;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Util;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.level.storage.LevelResource;
import net.calnolor.Calnolor;
import net.calnolor.CalnolorConfig;
import net.calnolor.farlands.Farlands;
import net.calnolor.farlands.FarlandsSettings;
import net.calnolor.farlands.client.iris.IrisLodPath;
import net.calnolor.farlands.client.iris.IrisState;
import net.calnolor.farlands.gen.BaseColumnTerrain;
import net.calnolor.farlands.gen.BiomeIds;
import net.calnolor.farlands.gen.GenWorld;
import net.calnolor.farlands.gen.NoiseTerrain;
import net.calnolor.farlands.gen.TerrainSource;
import net.calnolor.farlands.gen.Vegetation;
import net.calnolor.farlands.lod.ChunkSupplier;
import net.calnolor.farlands.lod.LodTile;
import net.calnolor.farlands.lod.LodWorld;
import net.calnolor.farlands.lod.TileCache;
import net.calnolor.farlands.work.WorkerPool;

import org.jspecify.annotations.Nullable;

public final class FarlandsClient {
	/**
	 * Set on the first get() call and never cleared; peek() returns null until then.
	 */
	private static @Nullable FarlandsClient instance;

	/**
	 * Sized from the setting at construction; tick() resizes it when FarlandsSettings.threads
	 * changes.
	 */
	private final WorkerPool pool = new WorkerPool("Farlands", FarlandsSettings.threads);
	private final SpriteTable sprites = new SpriteTable();
	private final BlockLooks looks = new BlockLooks(sprites);
	private final LodRenderer renderer = new LodRenderer(pool, looks, sprites);
	/**
	 * Packed ChunkPos keys of current-level chunks already handed to ChunkIngest; reconcile() adds
	 * missed chunks and removes unloaded ones, and switchLevel() empties it.
	 */
	private final LongOpenHashSet loadedChunks = new LongOpenHashSet();
	private final VanillaCoverage coverage = new VanillaCoverage();

	/**
	 * Prefix of the cache fingerprint, so a different value gives every cached tile a different
	 * fingerprint.
	 */
	private static final String GENERATOR_VERSION = "g10";

	private long lastFlush;
	private int scanTicks;
	private int stuckTicks;
	/**
	 * Volatile because a worker thread clears it after the flush; while set, settle() queues no
	 * second flush.
	 */
	private volatile boolean flushQueued;
	/**
	 * These accumulate prepare() timings over a window of about one second; the last* fields hold
	 * the finished window for debugLine().
	 */
	private long prepareNanos;
	private long prepareNanosMax;
	private int prepareCount;
	private long prepareWindowStart = System.nanoTime();
	private double lastPrepareAverage;
	private double lastPrepareMax;
	private @Nullable ClientLevel level;
	private @Nullable LodWorld world;
	private @Nullable BiomeIds clientBiomes;
	/**
	 * -1 means no settings applied yet, so the first apply records the generation key without
	 * rebuilding the level.
	 */
	private int settingsVersion = -1;
	private String generationKey = "";
	private int worldgenVersion;
	private int threads = FarlandsSettings.threads;
	private long cameraChunk = Long.MIN_VALUE;
	/**
	 * Becomes true only at the end of a full prepare(), so a frame where prepare returned early
	 * draws nothing.
	 */
	private boolean prepared;

	/**
	 * Null when the shader API is absent, when DhApi is present, or when IrisLodPath fails to
	 * load.
	 */
	private final @Nullable ShaderPath shaderPath = createShaderPath();
	private float shaderNear = 16;
	/**
	 * Both are reset in prepare() so irisPhase() draws each phase at most once per frame.
	 */
	private boolean solidDrawn;
	private boolean fluidDrawn;

	/**
	 * Warm-up limits: at most this many ring tiles, WARM_SURVEY_TILES tiles surveyed for biome
	 * catalogs, a ring WARM_REACH blocks deep beyond the vanilla view, and WARM_KEEP_MILLIS passed
	 * on to LodWorld.warm.
	 */
	private static final int WARM_TILES = 192;
	private static final int WARM_SURVEY_TILES = 4;
	private static final double WARM_REACH = 256;
	private static final long WARM_KEEP_MILLIS = 60_000L;
	/**
	 * Concurrent because workers put finished tiles while the main thread clears or hands over the
	 * map; keys come from LodTile.key(0, tx, tz).
	 */
	private final Map<Long, LodTile> warmTiles = new ConcurrentHashMap<>();
	private @Nullable MinecraftServer warmServer;
	private boolean warmTried;
	private boolean warmRing;
	/**
	 * Identity token checked by every queued warm task; setting it to null or a new object makes
	 * pending tasks return and late results be discarded.
	 */
	private volatile @Nullable Object warmToken;
	private @Nullable TerrainSource warmSource;
	private @Nullable ResourceKey<Level> warmDimension;
	private @Nullable Registry<Biome> warmBiomes;
	/**
	 * Vegetation setting at warm start; adoptWarm() rejects the source if it has changed since.
	 */
	private boolean warmVegetation;

	private FarlandsClient() {
		this.renderer.setShaderPath(this.shaderPath);
		// Budget mode is reported as Sync when prFarlandsThreads is 0 and Manual otherwise.
		Calnolor.LOGGER.info("Farlands initialized: {} worker threads at priority 2 (budget mode: {})", this.threads, CalnolorConfig.prFarlandsThreads == 0 ? "Sync" : "Manual");
	}

	private static @Nullable ShaderPath createShaderPath() {
		var loader = FarlandsClient.class.getClassLoader();
		// Class presence is probed as a resource so neither API class has to load; shader support
		// is off without the shader API or with DhApi present.
		if (loader.getResource("net/calnolor/shader/api/v0/ShaderApi.class") == null) return null;
		if (loader.getResource("com/seibel/distanthorizons/api/DhApi.class") != null) return null;

		try {
			return new IrisLodPath();
		} catch (LinkageError | RuntimeException e) {
			Farlands.LOG.warn("Shader pack support unavailable", e);
			return null;
		}
	}

	public static FarlandsClient get() {
		if (instance == null) instance = new FarlandsClient();
		return instance;
	}

	public static @Nullable FarlandsClient peek() {
		return instance;
	}

	public LodRenderer renderer() {
		return this.renderer;
	}

	public @Nullable LodWorld world() {
		return this.world;
	}

	public BlockLooks looks() {
		return this.looks;
	}

	public @Nullable BiomeIds clientBiomes() {
		return this.clientBiomes;
	}

	public WorkerPool pool() {
		return this.pool;
	}

	/**
	 * Order matters: remote worldgen ticks first so its version is current; a level change records
	 * that version without a second rebuild, while a version change on the same level forces a
	 * rebuild.
	 */
	public void tick() {
		var mc = Minecraft.getInstance();
		var current = mc.level;
		RemoteWorldgen.tick(mc);
		// Warm-up runs only while no client level exists, that is from the menus.
		if (current == null) this.warm(mc);
		if (current != this.level) {
			this.switchLevel(current);
			this.worldgenVersion = RemoteWorldgen.version();
		} else if (this.worldgenVersion != RemoteWorldgen.version()) {
			this.worldgenVersion = RemoteWorldgen.version();
			if (this.level != null) this.switchLevel(this.level, true);
		}
		if (this.shaderPath != null) this.shaderPath.enabledChanged(FarlandsSettings.enabled);
		if (current != null) this.renderer.probePipelines();
		// Every 200 ticks the pool is asked to report stuck work.
		if (++this.stuckTicks >= 200) {
			this.stuckTicks = 0;
			this.pool.reportStuck();
		}
		this.settle();
		if (this.settingsVersion != FarlandsSettings.version()) {
			var firstApply = this.settingsVersion == -1;
			this.settingsVersion = FarlandsSettings.version();
			if (this.threads != FarlandsSettings.threads) {
				this.threads = FarlandsSettings.threads;
				this.pool.resize(this.threads);
				Calnolor.LOGGER.info("Farlands worker pool resized to {} threads (budget mode: {})", this.threads, CalnolorConfig.prFarlandsThreads == 0 ? "Sync" : "Manual");
			}

			// A change in the generation settings rebuilds the current level
			var generation = FarlandsSettings.generate + "|" + FarlandsSettings.vegetation;
			// Example: generate on and vegetation off give "true|false"; switching vegetation on
			// gives "true|true", which differs and forces a rebuild of the current level.
			var regenerate = !firstApply && !generation.equals(this.generationKey);
			this.generationKey = generation;
			if (regenerate && this.level != null) this.switchLevel(this.level, true);
		}
	}

	/**
	 * Reconciles chunks and updates coverage every tick, then queues at most one flush of dirty
	 * tiles per second.
	 */
	private void settle() {
		var now = Util.getMillis();
		var current = this.level;
		if (current != null) {
			this.reconcile(current);
			this.coverage.update(Minecraft.getInstance(), current, this.loadedChunks);
		}
		var w = this.world;
		if (w != null && w.hasDirty() && !this.flushQueued && now - this.lastFlush >= 1000L) {
			this.lastFlush = now;
			this.flushQueued = true;
			// Both the finally block and the second callback given to submit clear flushQueued;
			// without them no later flush would ever be queued.
			this.pool.submit(-200, () -> {
				try {
					w.flushReal();
				} finally {
					this.flushQueued = false;
				}
			}, () -> this.flushQueued = false);
		}
	}

	/**
	 * Runs every 20th tick and scans a square of render distance plus 2 around the camera entity;
	 * at render distance 12 that is radius 14, so 29 by 29, or 841 positions.
	 */
	private void reconcile(ClientLevel level) {
		if (++this.scanTicks < 20) return;
		this.scanTicks = 0;
		if (this.world == null || this.clientBiomes == null) return;

		var mc = Minecraft.getInstance();
		var viewer = mc.getCameraEntity();
		if (viewer == null) return;
		var source = level.getChunkSource();
		var radius = mc.options.getEffectiveRenderDistance() + 2;
		var cx = SectionPos.blockToSectionCoord(viewer.getBlockX());
		var cz = SectionPos.blockToSectionCoord(viewer.getBlockZ());

		// Pick up loaded chunks that were not yet seen
		for (var dz = -radius; dz <= radius; dz++) {
			for (var dx = -radius; dx <= radius; dx++) {
				if (this.loadedChunks.contains(ChunkPos.pack(cx + dx, cz + dz))) continue;
				var chunk = source.getChunkNow(cx + dx, cz + dz);
				if (chunk != null) this.onChunkLoad(chunk);
			}
		}

		// Forget chunks that are no longer loaded
		var gone = new LongArrayList();
		for (var it = this.loadedChunks.iterator(); it.hasNext();) {
			var key = it.nextLong();
			if (source.getChunkNow(ChunkPos.getX(key), ChunkPos.getZ(key)) == null) gone.add(key);
		}
		for (var i = 0; i < gone.size(); i++) {
			var key = gone.getLong(i);
			this.loadedChunks.remove(key);
			this.coverage.unloaded(key);
		}
	}

	private void switchLevel(@Nullable ClientLevel next) {
		this.switchLevel(next, false);
	}

	/**
	 * Closes the old world and clears queued pool work before anything new is built; with force
	 * the same level is rebuilt, keeping vanilla coverage and never adopting warm tiles.
	 */
	private void switchLevel(@Nullable ClientLevel next, boolean force) {
		if (!force && next == this.level) return;

		if (this.world != null) this.world.close();
		this.pool.clear();
		this.world = null;
		this.level = next;
		this.renderer.setWorld(null, null);
		this.loadedChunks.clear();
		this.flushQueued = false;

		// Rebuilding the same level keeps the vanilla coverage
		if (next == null || !force) this.coverage.clear();

		if (next == null) {
			// With no level left, GPU resources are released as well.
			this.renderer.releaseGpu();
		} else {
			var biomes = next.registryAccess().lookupOrThrow(Registries.BIOME);
			this.clientBiomes = new BiomeIds(biomes);

			// A forced rebuild follows changed settings or worldgen, so warm state is not reused
			// there.
			var source = force ? null : this.adoptWarm(next, biomes);
			var adopted = source != null;
			if (source == null) source = this.createSource(next, biomes);
			// createSaved and createCache may return null, for example on a multiplayer server
			// without server data.
			this.world = new LodWorld(this.pool, source, this.createSaved(next, biomes), this.createCache(next));
			// Hand over the tiles generated before the level loaded
			if (adopted) this.world.warm(this.warmTiles, WARM_KEEP_MILLIS);
			this.renderer.setWorld(this.world, biomes, next.getMinY());
			this.renderer.markMaskDirty();
		}
	}

	/**
	 * A new or absent singleplayer server discards the previous warm state and allows a fresh
	 * start.
	 */
	private void warm(Minecraft mc) {
		var server = mc.getSingleplayerServer();
		if (server != this.warmServer) {
			this.dropWarm();
			this.warmServer = server;
			this.warmTried = false;
			this.warmRing = false;
		}
		if (server == null || !FarlandsSettings.enabled || !FarlandsSettings.generate) return;

		// One broken world must never stop the menu
		try {
			if (!this.warmTried) this.startWarm(server);
			if (this.warmSource != null && !this.warmRing) this.warmRing(mc, server);
		} catch (RuntimeException e) {
			// Both stages are marked done so a failing world is not retried every tick.
			this.warmTried = true;
			this.warmRing = true;
			this.dropWarm();
			Farlands.LOG.debug("Early distant terrain start skipped", e);
		}
	}

	/**
	 * warmTried is set only once the overworld exists; dimensions with a ceiling get no warm
	 * source.
	 */
	private void startWarm(MinecraftServer server) {
		var level = server.overworld();
		if (level == null) return;
		this.warmTried = true;
		if (level.dimensionType().hasCeiling()) return;

		var biomes = server.registryAccess().lookupOrThrow(Registries.BIOME);
		var source = this.createSource(GenWorld.of(level), level.dimension(), biomes);
		if (source == null) return;

		var token = new Object();
		this.warmToken = token;
		this.warmSource = source;
		this.warmDimension = level.dimension();
		this.warmBiomes = biomes;
		this.warmVegetation = FarlandsSettings.vegetation;

		// The survey runs as one task and then queues one catalog build per biome not yet ready,
		// each checking the token again.
		if (source instanceof NoiseTerrain noise) this.pool.submit(-3000, () -> {
			// A dropped token cancels the remaining work
			if (this.warmToken != token) return;
			for (var biome : noise.catalogBiomes(WARM_SURVEY_TILES)) {
				if (noise.catalogReady(biome)) continue;
				this.pool.submit(-2000, () -> {
					if (this.warmToken == token) noise.buildCatalog(biome);
				});
			}
		});
	}

	// Generates a ring of tiles around the spawn, just outside the vanilla view
	private void warmRing(Minecraft mc, MinecraftServer server) {
		// Waits for initialized overworld data; warmRing is set before the other checks, so the
		// ring is attempted at most once per server.
		if (!server.getWorldData().overworldData().isInitialized()) return;
		this.warmRing = true;
		var spawn = server.getRespawnData();
		var source = this.warmSource;
		var token = this.warmToken;
		if (source == null || token == null || !spawn.dimension().equals(this.warmDimension)) return;

		// Tiles are 64-block squares. Example: render distance 10 gives inner 9*16=144 and outer
		// 144+16+256=416 blocks from the spawn block centre.
		var level = 64;
		var cx = spawn.pos().getX() + 0.5;
		var cz = spawn.pos().getZ() + 0.5;
		var inner = Math.max(0, mc.options.getEffectiveRenderDistance() - 1) * 16.0;
		var outer = inner + 16 + WARM_REACH;

		List<double[]> ring = new ArrayList<>();
		for (var tz = (int) Math.floor((cz - outer) / level); tz <= (int) Math.floor((cz + outer) / level); tz++) {
			for (var tx = (int) Math.floor((cx - outer) / level); tx <= (int) Math.floor((cx + outer) / level); tx++) {
				var x0 = tx * (double) level;
				var z0 = tz * (double) level;
				// Distance from the spawn centre to the tile's x span [x0, x0+64], zero when the
				// centre lies inside it; dz is the same along z.
				var dx = Math.max(0, Math.max(x0 - cx, cx - (x0 + level)));
				var dz = Math.max(0, Math.max(z0 - cz, cz - (z0 + level)));
				var near = Math.sqrt(dx * dx + dz * dz);
				if (near >= inner && near <= outer) ring.add(new double[] { near, tx, tz });
			}
		}
		// Nearest tiles first, so the WARM_TILES limit keeps the closest part of the ring.
		ring.sort((a, b) -> Double.compare(a[0], b[0]));

		for (var i = 0; i < Math.min(WARM_TILES, ring.size()); i++) {
			var tile = ring.get(i);
			var tx = (int) tile[1];
			var tz = (int) tile[2];
			// Priority is the distance in tile units; a tile 200 blocks away gets 3.125.
			this.pool.submit(tile[0] / level, () -> {
				if (this.warmToken != token) return;
				var made = source.generate(0, tx, tz, false);
				// Tiles finished after the token was dropped are discarded
				if (made != null && this.warmToken == token) this.warmTiles.put(LodTile.key(0, tx, tz), made);
			});
		}
	}

	/**
	 * Always takes warmSource out of the field; the source is kept only for the same singleplayer
	 * server and dimension, unchanged vegetation, generation on and matching biome ids, otherwise
	 * it is cancelled and closed.
	 */
	private @Nullable TerrainSource adoptWarm(ClientLevel next, Registry<Biome> biomes) {
		var source = this.warmSource;
		this.warmSource = null;
		var usable = source != null
			&& Minecraft.getInstance().getSingleplayerServer() == this.warmServer
			&& next.dimension().equals(this.warmDimension)
			&& this.warmVegetation == FarlandsSettings.vegetation
			&& FarlandsSettings.generate
			// Biome ids of the warm source must match the client registry
			&& sameIds(this.warmBiomes, biomes);
		if (!usable) {
			this.warmToken = null;
			this.warmTiles.clear();
			if (source != null) source.close();
			return null;
		}
		return source;
	}

	private void dropWarm() {
		this.warmToken = null;
		this.warmTiles.clear();
		var source = this.warmSource;
		this.warmSource = null;
		if (source != null) source.close();
	}

	/**
	 * False for a null server registry, a size mismatch, or any client biome whose key is missing
	 * on the server or has a different numeric id.
	 */
	private static boolean sameIds(@Nullable Registry<Biome> server, Registry<Biome> client) {
		// BiomeIds is indexed by client ids
		if (server == null || server.size() != client.size()) return false;
		for (var biome : client) {
			var other = server.get(client.getKey(biome));
			if (other.isEmpty() || server.getId(other.get().value()) != client.getId(biome)) return false;
		}
		return true;
	}

	/**
	 * Layout is <world>/calnolor/<dimension>/<variant> in singleplayer and <game
	 * dir>/calnolor/servers/<sanitized ip>/<dimension>/<variant> otherwise; "minecraft:overworld"
	 * becomes "minecraft_overworld".
	 */
	private @Nullable TileCache createCache(ClientLevel client) {
		var mc = Minecraft.getInstance();
		var server = mc.getSingleplayerServer();
		var dimension = client.dimension().identifier().toString().replace(':', '_').replace('/', '_');
		// Separate caches per generation mode
		var variant = FarlandsSettings.generate
			? (FarlandsSettings.vegetation ? "v1_veg" : "v1_plain")
			: "v1_real";
		// Remote worldgen tiles are kept apart per worldgen source
		if (server == null && FarlandsSettings.generate) variant += RemoteWorldgen.cacheTag();
		Path root;
		if (server != null) {
			root = server.getWorldPath(LevelResource.ROOT).resolve("calnolor");
		} else {
			var data = mc.getCurrentServer();
			// Without server data in multiplayer there is no cache.
			if (data == null) return null;
			root = mc.gameDirectory.toPath().resolve("calnolor")
				.resolve("servers").resolve(data.ip.replaceAll("[^A-Za-z0-9._-]", "_"));
		}
		return new TileCache(root.resolve(dimension).resolve(variant), cacheFingerprint(client));
	}

	// Hashes the block and biome registries so cached tiles are dropped when they change
	private static String cacheFingerprint(ClientLevel client) {
		// FNV-style 64-bit hash over block key hashes, block state counts and biome key hashes, in
		// registry order; the result reads "g10:" followed by the hex hash.
		var hash = 0xcbf29ce484222325L;
		for (var block : BuiltInRegistries.BLOCK) {
			hash = mix(hash, String.valueOf(BuiltInRegistries.BLOCK.getKey(block)).hashCode());
			hash = mix(hash, block.getStateDefinition().getPossibleStates().size());
		}
		var biomes = client.registryAccess().lookupOrThrow(Registries.BIOME);
		for (var biome : biomes) hash = mix(hash, String.valueOf(biomes.getKey(biome)).hashCode());
		return GENERATOR_VERSION + ":" + Long.toHexString(hash);
	}

	/**
	 * The int is sign-extended to long before the xor, then multiplied by the 64-bit FNV prime.
	 */
	private static long mix(long hash, int value) {
		return (hash ^ value) * 0x100000001b3L;
	}

	/**
	 * Saved chunks are read only from an integrated server level; null in multiplayer or when that
	 * level is missing.
	 */
	private @Nullable ChunkSupplier createSaved(ClientLevel client, Registry<Biome> biomes) {
		var server = Minecraft.getInstance().getSingleplayerServer();
		if (server == null) return null;
		var level = server.getLevel(client.dimension());
		return level == null ? null : new SavedChunks(level, new BiomeIds(biomes), client.dimensionType().hasSkyLight());
	}

	/**
	 * Singleplayer uses the server level; multiplayer asks RemoteWorldgen; dimensions with a
	 * ceiling and any failure yield null so the level runs without generated terrain.
	 */
	public @Nullable TerrainSource createSource(ClientLevel client, Registry<Biome> biomes) {
		GenWorld world;
		var server = Minecraft.getInstance().getSingleplayerServer();
		if (server != null) {
			var level = server.getLevel(client.dimension());
			if (level == null || level.dimensionType().hasCeiling()) return null;
			world = GenWorld.of(level);
		} else {
			if (client.dimensionType().hasCeiling()) return null;
			try {
				world = RemoteWorldgen.forLevel(client);
			} catch (RuntimeException e) {
				// A broken remote setup must not take the world down
				Farlands.LOG.warn("Distant terrain generation unavailable for {}", client.dimension().identifier(), e);
				return null;
			}
			if (world == null) return null;
		}
		return this.createSource(world, client.dimension(), biomes);
	}

	/**
	 * Noise-based generators get NoiseTerrain, with vegetation only when enabled; all others get
	 * BaseColumnTerrain.
	 */
	private @Nullable TerrainSource createSource(GenWorld world, ResourceKey<Level> dimension,
			Registry<Biome> biomes) {
		var generator = world.generator;
		var ids = new BiomeIds(biomes);
		try {
			if (generator instanceof NoiseBasedChunkGenerator noise) {
				Vegetation vegetation = null;
				if (FarlandsSettings.vegetation) {
					vegetation = Vegetation.create(world, generator, noise.generatorSettings().value().defaultBlock());
				}
				return new NoiseTerrain(world, noise, ids, vegetation);
			}
			// Any other generator, such as flat worlds
			return new BaseColumnTerrain(world, generator, ids);
		} catch (RuntimeException e) {
			// Skip this dimension, the world is still playable
			Farlands.LOG.warn("Distant terrain generation unavailable for {}", dimension.identifier(), e);
			return null;
		}
	}

	/**
	 * Ignores chunks of other levels and chunks arriving before the world and biome ids exist;
	 * reconcile() later picks up chunks skipped that way.
	 */
	public void onChunkLoad(LevelChunk chunk) {
		if (!(chunk.getLevel() instanceof ClientLevel client) || client != this.level || this.world == null || this.clientBiomes == null) return;
		var key = ChunkPos.pack(chunk.getPos().x(), chunk.getPos().z());
		this.loadedChunks.add(key);
		this.coverage.loaded();
		ChunkIngest.submit(chunk, this.world, this.pool, this.clientBiomes, client.dimensionType().hasSkyLight());
	}

	/**
	 * The key leaves the loaded set and coverage before the chunk is submitted to ChunkIngest as
	 * on load.
	 */
	public void onChunkUnload(LevelChunk chunk) {
		if (!(chunk.getLevel() instanceof ClientLevel client) || client != this.level) return;
		var key = ChunkPos.pack(chunk.getPos().x(), chunk.getPos().z());
		this.loadedChunks.remove(key);
		this.coverage.unloaded(key);

		if (this.world != null && this.clientBiomes != null) {
			ChunkIngest.submit(chunk, this.world, this.pool, this.clientBiomes, client.dimensionType().hasSkyLight());
		}
	}

	/**
	 * Flags are reset first so an early return leaves all draw calls off for this frame.
	 */
	public void prepare(CameraRenderState camera) {
		this.prepared = false;
		this.solidDrawn = false;
		this.fluidDrawn = false;
		if (!FarlandsSettings.enabled || this.world == null) {
			IrisState.enabled = false;
			return;
		}

		var mc = Minecraft.getInstance();
		// Flooring before the shift maps negative positions correctly: x = -0.5 floors to -1,
		// which is chunk -1.
		var chunk = ChunkPos.pack((int) Math.floor(camera.pos.x) >> 4, (int) Math.floor(camera.pos.z) >> 4);
		// The vanilla coverage mask follows the camera chunk
		if (chunk != this.cameraChunk) {
			this.cameraChunk = chunk;
			this.renderer.markMaskDirty();
		}
		// Without a level the minimum height falls back to -64.
		var minY = this.level != null ? this.level.getMinY() : -64;
		var vanilla = mc.options.getEffectiveRenderDistance();
		var totalBlocks = (vanilla + FarlandsSettings.lodChunks) * 16;
		IrisState.enabled = true;
		IrisState.near = this.shaderNear;
		// Far plane covers the diagonal of the LOD area plus padding
		IrisState.far = (float) ((totalBlocks + 512) * Math.sqrt(2));
		IrisState.renderBlocks = totalBlocks;
		var start = System.nanoTime();
		this.renderer.prepare(camera.pos, camera.cullFrustum, camera.viewRotationMatrix, vanilla, this.coverage, minY);
		var took = System.nanoTime() - start;

		this.prepareNanos += took;
		this.prepareNanosMax = Math.max(this.prepareNanosMax, took);
		this.prepareCount++;
		// Once more than a second has passed, the window closes; 60 calls totalling 30 ms give a
		// 0.5 ms average.
		if (start - this.prepareWindowStart > 1_000_000_000L) {
			this.lastPrepareAverage = (this.prepareCount == 0 ? 0 : this.prepareNanos / 1_000_000.0 / this.prepareCount);
			this.lastPrepareMax = this.prepareNanosMax / 1_000_000.0;
			this.prepareNanos = 0;
			this.prepareNanosMax = 0;
			this.prepareCount = 0;
			this.prepareWindowStart = start;
		}

		if (this.renderer.shaderMode() && this.shaderPath != null) this.shaderPath.frame(this.shaderNear, IrisState.far);

		this.prepared = true;
	}

	// Skipped in shader mode, where irisPhase draws the terrain
	public void render(RenderPass pass) {
		// The second argument is true when improved transparency is off.
		if (!this.prepared || !FarlandsSettings.enabled || this.renderer.shaderMode()) return;
		this.renderer.render(pass, !Minecraft.getInstance().gameRenderer.useImprovedTransparency());
	}

	public void renderFluid(RenderPass pass) {
		if (!this.prepared || !FarlandsSettings.enabled) return;
		this.renderer.renderFluid(pass);
	}

	// Shader mode: phase 1 draws the solid terrain, phase 2 the fluids, each once per frame
	public void irisPhase(int phase) {
		if (!this.prepared || !FarlandsSettings.enabled || !this.renderer.shaderMode()) return;
		if (phase == 1 && !this.solidDrawn) {
			this.solidDrawn = true;
			this.renderer.renderShader(false, this.shaderNear);
		} else if (phase == 2 && !this.fluidDrawn) {
			this.fluidDrawn = true;
			this.renderer.renderShader(true, this.shaderNear);
		}
	}

	/**
	 * Drops vanilla coverage and forces the mask to be rebuilt.
	 */
	public void onVanillaReset() {
		this.coverage.clear();
		this.renderer.markMaskDirty();
	}

	/**
	 * Clears sprites, block looks and meshes so they are rebuilt from the reloaded resources.
	 */
	public void onResourcesReloaded() {
		this.sprites.clear();
		this.looks.clear();
		this.renderer.clearMeshes();
	}

	// Never shrinks the vanilla far plane
	public float extendFar(float vanillaFar) {
		// Example: render distance 12 and 32 LOD chunks give 704*1.5+512 = 1568 blocks, unless
		// vanilla is already farther.
		if (!FarlandsSettings.enabled || this.world == null) return vanillaFar;
		var vanilla = Minecraft.getInstance().options.getEffectiveRenderDistance();
		var farBlocks = (vanilla + FarlandsSettings.lodChunks) * 16.0F;
		return Math.max(vanillaFar, farBlocks * 1.5F + 512F);
	}

	/**
	 * Acts only on atmospheric or no fog with the atmospheric flag; otherwise legacy sky fog is
	 * turned off and the fog is untouched.
	 */
	public void adjustFog(FogData fog, FogType type, boolean atmospheric) {
		if (!FarlandsSettings.enabled || this.world == null || (type != FogType.ATMOSPHERIC && type != FogType.NONE)) {
			SkyFog.legacy = false;
			return;
		}
		if (!atmospheric) {
			SkyFog.legacy = false;
			return;
		}

		var reach = Minecraft.getInstance().options.getEffectiveRenderDistance() * 16F;
		SkyFog.remember(fog);
		var mode = FarlandsSettings.fogMode;
		// Three LOD chunks are taken off, with at least one left; example: reach 192 and 32 LOD
		// chunks give total 192+29*16 = 656.
		var effectiveLodChunks = Math.max(1, FarlandsSettings.lodChunks - 3);
		var total = reach + effectiveLodChunks * 16F;

		// With fog off, mode 3 pushes fog a million blocks away, mode 1 starts at max(reach, 85%
		// of total) (557.6 in the example), other modes start at reach (192), or 80% of total when
		// total is within 16 blocks of reach.
		if (CalnolorConfig.isFogOff()) {
			if (mode == 3) {
				fog.renderDistanceStart = 1_000_000F;
				fog.renderDistanceEnd = 1_000_001F;
				fog.environmentalStart = 1_000_000F;
				fog.environmentalEnd = 1_000_001F;
				SkyFog.legacy = false;
				return;
			}
			if (mode == 1) {
				var start = Math.max(reach, total * 0.85F);
				fog.renderDistanceStart = start;
				fog.renderDistanceEnd = total;
				fog.environmentalStart = start;
				fog.environmentalEnd = total;
				SkyFog.legacy = false;
				return;
			}
			var start = reach;
			if (total <= start + 16.0F) start = total * 0.8F;
			start = Math.min(total - 1.0F, start);
			fog.renderDistanceStart = start;
			fog.renderDistanceEnd = total;
			fog.environmentalStart = start;
			fog.environmentalEnd = total;
			SkyFog.legacy = false;
			return;
		}

		if (mode == 3) {
			fog.renderDistanceStart = 1_000_000F;
			fog.renderDistanceEnd = 1_000_001F;
			fog.environmentalStart = 1_000_000F;
			fog.environmentalEnd = 1_000_001F;
			SkyFog.legacy = false;
			return;
		}

		// Foreign means the render fog ends over half a block short of vanilla reach, or
		// environmental fog ends over 256 below the attribute default.
		var foreign = fog.renderDistanceEnd < reach - 0.5F || fog.environmentalEnd < EnvironmentAttributes.FOG_END_DISTANCE.defaultValue() - 256F;
		// && binds tighter than ||, so shader mode alone makes it legacy.
		var legacy = this.renderer.shaderMode() || FarlandsSettings.scaleModFog && foreign;
		SkyFog.legacy = legacy;
		float start;
		if (mode == 1) {
			start = Math.max(reach, total * 0.85F);
		} else {
			start = reach;
			if (total <= start + 16.0F) start = total * 0.8F;
		}
		start = Math.min(total - 1.0F, start);

		// A foreign fog ending short of vanilla is scaled out to the LOD reach
		if (fog.renderDistanceEnd < reach - 0.5F && legacy) {
			// Example: reach 192 and total 656 give scale 3.42, so a foreign end of 128 moves to
			// about 437.
			var scale = total / Math.max(1.0F, reach);
			fog.renderDistanceStart *= scale;
			fog.renderDistanceEnd *= scale;
		} else {
			fog.renderDistanceStart = start;
			fog.renderDistanceEnd = total;
			// Environmental fog is only matched when it already reached about the vanilla distance
			if (fog.environmentalEnd >= reach * 0.9F) {
				fog.environmentalStart = start;
				fog.environmentalEnd = total;
			}
		}
	}

	public String debugLine() {
		var w = this.world;
		if (w == null) return "Farlands: off";

		var generated = w.generatedCount();
		// Average generation time per tile in milliseconds, 0 when nothing was generated; GPU
		// bytes are shifted by 20 to give MB.
		var ms = generated == 0 ? 0.0 : w.generationNanos() / 1_000_000.0 / generated;
		return String.format(Locale.ROOT,
			"Farlands: %d tiles, %d meshes, %d drawn, %dk quads, %d queued, %.1f ms/tile, %d MB GPU, frame %.2f ms avg %.2f ms max",
			w.tileCount(), this.renderer.meshCount(), this.renderer.drawCount(), this.renderer.drawnQuads() / 1000,
			this.pool.queued(), ms, this.renderer.gpuBytes() >> 20,
			this.lastPrepareAverage, this.lastPrepareMax);
	}
}
