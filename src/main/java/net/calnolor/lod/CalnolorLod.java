/*
 * Builds and draws coarse distant terrain on the client from captured chunks. Each client tick,
 * onClientTick starts or stops the system as the level changes, captures due chunk loads within a
 * time budget, and lets LodStorageIntake feed more chunks. It drains finished meshes, queues
 * sector meshing jobs nearest first, and periodically evicts far data. Workers report back only
 * through the concurrent COMPLETED queue and the store they captured; IN_FLIGHT, PENDING_LOADS and
 * CANDIDATES are plain collections used by the handlers. At the sky render stage a bounded batch
 * of meshes is uploaded, then terrain is drawn natively or through the shader pack, and stop()
 * swaps in a fresh store so stale worker output is dropped.
 */
package net.calnolor.lod;

import it.unimi.dsi.fastutil.longs.Long2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.calnolor.Calnolor;
import net.calnolor.CalnolorConfig;
import net.calnolor.gui.PrZoom;
import net.calnolor.render.PrRenderHooks;
import net.calnolor.shader.CalnolorShaders;
import net.calnolor.shader.pipeline.ShadedWorldRenderingPipeline;

import org.jetbrains.annotations.Nullable;

/**
 * Client lifecycle and frame scheduling of the farlands LOD system.
 *
 * {@link LodWorldScanner} captures loaded chunks, which are finished on a worker pool into a
 * {@link LodDataStore}; {@link LodStorageIntake} gathers further chunks each tick. Sectors are
 * meshed by {@link NativeLodMesher} and drawn either by {@link NativeLodRenderer} or, with a
 * shader pack in use, through {@link LodShaderSupport}. Uploads of finished meshes are bounded
 * per frame and per tick.
 */
public final class CalnolorLod {

	/**
	 * At 20 ticks per second, 40 ticks is the two second wait before a newly loaded chunk is
	 * captured.
	 */
	private static final int LOAD_CAPTURE_DELAY_TICKS = 40;
	/**
	 * 2_000_000 ns gives captureDueLoads 2 ms of client thread time per tick.
	 */
	private static final long LOAD_CAPTURE_BUDGET_NANOS = 2_000_000L;
	/**
	 * Minimum age in ticks before a mesh is rebuilt for data or color changes alone.
	 */
	private static final int MIN_REMESH_TICKS = 40;
	/**
	 * Every 200 ticks (10 seconds) the store drops chunks far outside the radius.
	 */
	private static final int EVICT_INTERVAL_TICKS = 200;
	private static final int UPLOADS_PER_FRAME = 4;
	/**
	 * 8 << 20 is 8 MiB; the budget is checked before each upload, so the last upload of a frame
	 * may overshoot it.
	 */
	private static final long UPLOAD_BYTES_PER_FRAME = 8 << 20;
	/**
	 * The tick drain passes Long.MAX_VALUE as its byte limit, so only this count bounds it.
	 */
	private static final int UPLOADS_PER_TICK = 16;
	/**
	 * Stored chunks are re-tinted in worker tasks of this many chunks each.
	 */
	private static final int RETINT_BATCH = 64;
	/**
	 * The first five failures are logged, and the fifth notes that later ones are suppressed.
	 */
	private static final int MAX_LOGGED_FAILURES = 5;

	/**
	 * A quarter of the processors, clamped to 1..4: 12 processors give 3 threads, 2 give 0 and
	 * thus 1, and 32 give 8 and thus 4.
	 */
	private static final int WORKER_THREADS = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() / 4));
	/**
	 * Caps concurrent sector mesh jobs: 3 threads allow 6 jobs. Chunk finishing tasks share the
	 * same unbounded queue and are not counted.
	 */
	private static final int MAX_MESH_JOBS = WORKER_THREADS * 2;

	// One shared pool of low priority daemon workers with an unbounded FIFO queue.
	private static final ThreadPoolExecutor WORKERS = createWorkers();
	private static final LodStorageIntake INTAKE = new LodStorageIntake();

	/**
	 * Filled by worker threads and polled on the drain paths, so it must be a concurrent queue.
	 */
	private static final ConcurrentLinkedQueue<MeshResult> COMPLETED = new ConcurrentLinkedQueue<>();
	/**
	 * Sector keys submitted to a worker and not yet drained; schedule skips them so a sector is
	 * never meshed twice at once.
	 */
	private static final LongOpenHashSet IN_FLIGHT = new LongOpenHashSet();
	/**
	 * Chunk key to the tick it becomes due. Inserts always carry the newest due tick and go to the
	 * end, so iteration order is due order, which captureDueLoads relies on.
	 */
	private static final Long2LongLinkedOpenHashMap PENDING_LOADS = new Long2LongLinkedOpenHashMap();
	/**
	 * Reused on every schedule pass and cleared at its start.
	 */
	private static final List<Candidate> CANDIDATES = new ArrayList<>();
	private static final Comparator<Candidate> NEAR_FIRST = Comparator.comparingDouble(Candidate::distance);

	/**
	 * Besides the mesh, it records the store it was built for, so results from before a stop are
	 * dropped, and the data version and color state it was built against, so schedule can see when
	 * it is out of date.
	 */
	private static final record MeshResult(LodDataStore store, long key, int level, int version,
			int colorGeneration, int colorEpoch, boolean fallbackColors, LodMesh mesh) {
	}

	private static final record Candidate(int sectorX, int sectorZ, int level, double distance) {
	}

	/**
	 * Counts every failure for the process lifetime; stop does not reset it.
	 */
	private static final AtomicInteger FAILURES = new AtomicInteger();
	/**
	 * Each capture takes the next value, so captures are numbered in the order they are made.
	 */
	private static final AtomicLong CAPTURE_SEQUENCE = new AtomicLong();

	/**
	 * The listeners are kept in fields so listen(false) can unregister the same instances that
	 * listen(true) added.
	 */
	private static final Consumer<ChunkEvent.Load> CHUNK_LOAD = CalnolorLod::onChunkLoad;
	private static final Consumer<ChunkEvent.Unload> CHUNK_UNLOAD = CalnolorLod::onChunkUnload;
	private static final Consumer<LevelEvent.Unload> LEVEL_UNLOAD = CalnolorLod::onLevelUnload;
	/**
	 * Clears the drawn flag at each frame start, so isActiveThisFrame stays false until a render
	 * pass draws.
	 */
	private static final Consumer<RenderFrameEvent.Pre> FRAME_START = event -> frameActive = false;
	private static final Consumer<RenderLevelStageEvent> RENDER_STAGE = CalnolorLod::onRenderStage;

	/**
	 * Replaced as a whole by stop; readers copy it into a local once, so one call or worker task
	 * works on a single store.
	 */
	private static volatile LodDataStore store = new LodDataStore();

	private static IEventBus gameBus;
	private static boolean listening;
	private static ClientLevel trackedLevel;
	/**
	 * Read by injectChunk and the other public entry points as well as the tick, hence volatile.
	 */
	private static volatile boolean running;
	/**
	 * Client ticks counted since register; due times, the remesh debounce and eviction timing use
	 * it.
	 */
	private static long tick;
	/**
	 * Color generation the stored chunks were last tinted for; a mismatch on a tick triggers
	 * retintAll.
	 */
	private static int tintedGeneration;
	private static boolean frameActive;
	private static float frameFogStart;
	private static float frameFogEnd;
	private static float frameHorizon;

	private CalnolorLod() {
	}

	// ==================== Lifecycle ====================

	public static void register(final IEventBus modBus, final IEventBus gameBus) {
		// Only the tick listener is permanent; chunk, level and render listeners are added by
		// start and removed by stop.
		CalnolorLod.gameBus = gameBus;
		gameBus.addListener(ClientTickEvent.Post.class, CalnolorLod::onClientTick);
	}

	public static boolean enabled() {
		return CalnolorConfig.isFarlandsActive();
	}

	public static boolean isRunning() {
		return running;
	}

	/** True while the farlands terrain is drawn in the current frame. */
	public static boolean isActiveThisFrame() {
		return frameActive;
	}

	/** The start of the fog range used by the last rendered farlands frame. */
	public static float frameFogStart() {
		return frameFogStart;
	}

	/** The end of the fog range used by the last rendered farlands frame. */
	public static float frameFogEnd() {
		return frameFogEnd;
	}

	/** The last solved skyline distance; zero when the fog is not clamped to it. */
	public static float frameHorizon() {
		return frameHorizon;
	}

	/** The farlands fog start in world blocks; zero while the system is not running. */
	public static float fogStart() {
		if (!running)
			return 0f;
		// Chunks to blocks: a 32 chunk distance is 512 blocks.
		final int radiusBlocks = CalnolorConfig.prFarlandsDistance << 4;
		// Index 0 of the returned range is the fog start and index 1 the end.
		return LodMath.fogRange(radiusBlocks, CalnolorConfig.prFogStart, CalnolorConfig.isFogOff(), CalnolorConfig.prFogType)[0];
	}

	public static float fogEnd() {
		if (!running)
			return 0f;
		final int radiusBlocks = CalnolorConfig.prFarlandsDistance << 4;
		return LodMath.fogRange(radiusBlocks, CalnolorConfig.prFogStart, CalnolorConfig.isFogOff(), CalnolorConfig.prFogType)[1];
	}

	/**
	 * Stops the system when the option is turned off. When a pack is in use and whether its
	 * pipeline offers farlands support differs from the new setting, the pack is reloaded; a
	 * reload failure is only logged.
	 */
	public static void onSettingsChanged() {
		final boolean enabled = enabled();
		if (!enabled)
			stop();
		// Activating or deactivating the option needs a shader pack reload to (re)build the pack
		// render programs.
		if (CalnolorShaders.isPackInUseQuick() && (shaderSupport() != null) != enabled) {
			try {
				CalnolorShaders.reload();
			} catch (final IOException ex) {
				Calnolor.LOGGER.error("Farlands LOD: could not reload the shader pack after the option changed", ex);
			}
		}
	}

	/** Forwards a resource reload to the renderer and the block color cache. */
	public static void onResourcesReloaded() {
		NativeLodRenderer.onResourcesReloaded();
		LodBlockColors.onResourcesReloaded();
	}

	/** One information line while the farlands system is enabled. */
	@Nullable
	public static String debugLine() {
		if (!enabled())
			return null;
		if (!running)
			return "Farlands: " + CalnolorConfig.prFarlandsDistance + " chunks, idle";
		// The fog range is shown only for frames the farlands terrain was actually drawn in.
		final String fog = frameActive ? String.format(Locale.ROOT, ", fog %d..%d of %d",
				(int) frameFogStart, (int) frameFogEnd, (int) frameHorizon) : "";
		// Reports stored chunk count, drawn and total sectors, quads in thousands, GPU memory in
		// MiB (bytes >> 20), meshing jobs in flight and outstanding intake reads.
		return String.format(Locale.ROOT,
				"Farlands: %d chunks, data %d, sectors %d/%d, %.1fK quads, %d MB, jobs %d, reads %d%s%s",
				CalnolorConfig.prFarlandsDistance, store.size(),
				NativeLodRenderer.drawnLastFrame(), NativeLodRenderer.meshCount(),
				NativeLodRenderer.quadCount() / 1000.0, NativeLodRenderer.gpuBytes() >> 20,
				IN_FLIGHT.size(), INTAKE.outstanding(), fog, shaderMode());
	}

	private static String shaderMode() {
		// No support object means the pack pipeline has no farlands part, or no pack is in use at
		// all.
		final LodShaderSupport support = shaderSupport();
		if (support == null)
			return CalnolorShaders.isPackInUseQuick() ? ", shader pack: not drawn" : "";
		if (!support.canDraw())
			return ", shader pack: programs failed";
		return support.usesDistantHorizonsPrograms()
				? ", shader pack: dh programs"
				: ", shader pack: gbuffers fallback";
	}

	/**
	 * Captures a chunk handed in from outside the live chunk cache and finishes it into the
	 * store on a worker; ignored while the system is not running.
	 */
	public static void injectChunk(final ChunkAccess chunk, final LevelHeightAccessor level,
			final boolean skyLit, @Nullable final LevelLightEngine light) {
		// The store and level are read once, before the running check, so the worker writes into
		// the store current at capture time; if stop runs meanwhile, the result lands in the
		// discarded store.
		final LodDataStore target = store;
		final ClientLevel clientLevel = trackedLevel;
		if (!running || clientLevel == null)
			return;
		// Capture runs on the calling thread, and only finishing is moved to a worker.
		final LodWorldScanner.RawChunk raw = LodWorldScanner.captureChunk(
				level, skyLit, light, chunk, CAPTURE_SEQUENCE.incrementAndGet());
		final LodWorldScanner.Finisher finisher = LodWorldScanner.finisher(clientLevel);
		WORKERS.execute(() -> {
			try {
				target.put(finisher.finish(raw));
			} catch (final RuntimeException ex) {
				logFailure("finish injected chunk " + raw.chunkX + ", " + raw.chunkZ, ex);
			}
		});
	}

	/** @see LodStorageIntake#unmarkMissing */
	public static void unmarkMissing(final int chunkX, final int chunkZ) {
		// Key conversion happens only while running, so calls while idle have no effect.
		if (running)
			INTAKE.unmarkMissing(LodDataStore.key(chunkX, chunkZ));
	}

	/** True when the chunk is already in the LOD data store. */
	public static boolean isStored(final int chunkX, final int chunkZ) {
		return store.contains(chunkX, chunkZ);
	}

	/**
	 * Does nothing when the state already matches or before register has supplied the bus, so
	 * start and stop can call it freely.
	 */
	private static void listen(final boolean on) {
		if (on == listening || gameBus == null)
			return;
		listening = on;
		if (on) {
			gameBus.addListener(ChunkEvent.Load.class, CHUNK_LOAD);
			gameBus.addListener(ChunkEvent.Unload.class, CHUNK_UNLOAD);
			gameBus.addListener(LevelEvent.Unload.class, LEVEL_UNLOAD);
			gameBus.addListener(RenderFrameEvent.Pre.class, FRAME_START);
			gameBus.addListener(RenderLevelStageEvent.class, RENDER_STAGE);
		} else {
			gameBus.unregister(CHUNK_LOAD);
			gameBus.unregister(CHUNK_UNLOAD);
			gameBus.unregister(LEVEL_UNLOAD);
			gameBus.unregister(FRAME_START);
			gameBus.unregister(RENDER_STAGE);
		}
	}

	// ==================== Chunk store ====================

	private static void onChunkLoad(final ChunkEvent.Load event) {
		// Server side events and events while idle are ignored, and only full LevelChunk instances
		// are queued.
		if (!event.getLevel().isClientSide() || !running)
			return;
		if (!(event.getChunk() instanceof LevelChunk chunk))
			return;
		// A chunk loaded again before its capture moves to the end with a fresh due tick, keeping
		// the map in due order.
		final ChunkPos pos = chunk.getPos();
		// Capture a couple of seconds later, when the edge light has arrived.
		PENDING_LOADS.putAndMoveToLast(LodDataStore.key(pos.x, pos.z), tick + LOAD_CAPTURE_DELAY_TICKS);
	}

	/**
	 * An unloading chunk is captured at once, since it cannot be read later, and its pending load
	 * entry is dropped so it is not looked up again.
	 */
	private static void onChunkUnload(final ChunkEvent.Unload event) {
		if (!event.getLevel().isClientSide() || !running)
			return;
		if (!(event.getChunk() instanceof LevelChunk chunk))
			return;
		final ClientLevel level = Minecraft.getInstance().level;
		// Unloads from another level, or while the tracked level is stale, are ignored.
		if (level == null || level != trackedLevel || chunk.getLevel() != level)
			return;
		final ChunkPos pos = chunk.getPos();
		PENDING_LOADS.remove(LodDataStore.key(pos.x, pos.z));
		capture(level, chunk);
	}

	/**
	 * Any client side level unload stops the system; the next tick restarts it for the new level.
	 */
	private static void onLevelUnload(final LevelEvent.Unload event) {
		if (event.getLevel().isClientSide())
			stop();
	}

	/**
	 * Runs every client tick, even while disabled, so the tick counter and the bridge sync always
	 * advance.
	 */
	private static void onClientTick(final ClientTickEvent.Post event) {
		tick++;
		DistantHorizonsBridge.syncWithFarlandsState(CalnolorConfig.isFarlandsActive());
		if (!enabled()) {
			if (running || trackedLevel != null)
				stop();
			return;
		}
		final Minecraft mc = Minecraft.getInstance();
		final ClientLevel level = mc.level;
		// No level, no player or a dimension with a ceiling leaves the system stopped.
		if (level == null || mc.player == null || level.dimensionType().hasCeiling()) {
			if (running || trackedLevel != null)
				stop();
			return;
		}
		// A changed level first clears all state from the old one, then start queues the chunks
		// around the player.
		if (level != trackedLevel) {
			stop();
			start(mc, level);
		}

		LodBlockColors.tick();
		final LodDataStore current = store;
		// A new color generation re-finishes all stored chunks on workers; meshes later pick up
		// the change through their color generation.
		if (LodBlockColors.generation() != tintedGeneration) {
			tintedGeneration = LodBlockColors.generation();
			retintAll(level, current);
		}

		final Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
		// Flooring before the shift keeps negatives right: x = -1.5 floors to -2, which shifts to
		// chunk -1.
		final int cameraChunkX = Mth.floor(camera.x) >> 4;
		final int cameraChunkZ = Mth.floor(camera.z) >> 4;
		final int radius = CalnolorConfig.prFarlandsDistance;
		// Bound the load captures on the client thread so a burst of arriving chunks cannot
		// stall the tick; the finishing work runs on the worker pool.
		captureDueLoads(level);
		INTAKE.tick(level, current, cameraChunkX, cameraChunkZ, radius, WORKERS);
		// The tick drain runs before schedule so finished sectors leave IN_FLIGHT and can be
		// rescheduled in the same pass.
		drainCompleted(UPLOADS_PER_TICK, Long.MAX_VALUE);
		schedule(current, camera.x, camera.z, radius);
		// Eviction keeps twice the radius, but at least 64 chunks beyond it: radius 32 keeps 96,
		// radius 100 keeps 200.
		if (tick % EVICT_INTERVAL_TICKS == 0)
			current.evictOutside(cameraChunkX, cameraChunkZ, Math.max(radius * 2, radius + 64));
	}

	/**
	 * Marks the level as tracked, turns on listeners and queues every loaded chunk within two
	 * chunks beyond the render distance.
	 */
	private static void start(final Minecraft mc, final ClientLevel level) {
		trackedLevel = level;
		tintedGeneration = LodBlockColors.generation();
		running = true;
		listen(true);
		// Queue the chunks already loaded around the player for immediate capture.
		final ChunkPos center = mc.player.chunkPosition();
		// Render distance 12 gives reach 14, a 29 by 29 chunk square around the player.
		final int reach = mc.options.getEffectiveRenderDistance() + 2;
		for (int z = center.z - reach; z <= center.z + reach; z++) {
			for (int x = center.x - reach; x <= center.x + reach; x++) {
				if (level.getChunkSource().getChunk(x, z, false) != null)
					PENDING_LOADS.putAndMoveToLast(LodDataStore.key(x, z), tick);
			}
		}
	}

	/**
	 * Clears every queue and in-flight set, the renderer's meshes and the intake, then detaches
	 * the listeners. Worker tasks still queued keep running but write into the old store, and
	 * their mesh results are discarded by drainCompleted.
	 */
	private static void stop() {
		running = false;
		trackedLevel = null;
		// Every worker task captured the previous store; anything finishing later is discarded.
		store = new LodDataStore();
		PENDING_LOADS.clear();
		IN_FLIGHT.clear();
		COMPLETED.clear();
		CANDIDATES.clear();
		INTAKE.reset();
		NativeLodRenderer.clear();
		frameActive = false;
		listen(false);
	}

	/**
	 * Captures due chunks from the front of PENDING_LOADS until the 2 ms budget runs out or the
	 * first entry is not yet due; since entries are in due order, everything behind that entry is
	 * not due either.
	 */
	private static void captureDueLoads(final ClientLevel level) {
		final long deadline = System.nanoTime() + LOAD_CAPTURE_BUDGET_NANOS;
		while (!PENDING_LOADS.isEmpty() && System.nanoTime() < deadline) {
			final long key = PENDING_LOADS.firstLongKey();
			if (PENDING_LOADS.get(key) > tick)
				break;
			PENDING_LOADS.removeFirstLong();
			final LevelChunk chunk = level.getChunkSource().getChunk(
					LodDataStore.keyX(key), LodDataStore.keyZ(key), false);
			// The chunk may no longer be in the chunk cache by the time it is due, in which case
			// it is skipped.
			if (chunk != null)
				capture(level, chunk);
		}
	}

	/** Captures a loaded chunk and runs the finishing pipeline on a worker. */
	private static void capture(final ClientLevel level, final LevelChunk chunk) {
		// The raw copy is taken on the calling thread, while the chunk is readable there; the
		// worker only sees that copy.
		final LodWorldScanner.RawChunk raw = LodWorldScanner.capture(
				level, chunk, CAPTURE_SEQUENCE.incrementAndGet());
		final LodWorldScanner.Finisher finisher = LodWorldScanner.finisher(level);
		final LodDataStore target = store;
		WORKERS.execute(() -> {
			try {
				target.put(finisher.finish(raw));
			} catch (final RuntimeException ex) {
				logFailure("finish chunk " + raw.chunkX + ", " + raw.chunkZ, ex);
			}
		});
	}

	/** Re-finishes all stored chunks after block color changes. */
	private static void retintAll(final ClientLevel level, final LodDataStore current) {
		// Splits the stored chunks into views of up to 64, one worker task each: 150 chunks give
		// tasks of 64, 64 and 22. Each task writes into the store passed in, not whatever store is
		// current when it runs.
		final List<LodChunkData> all = current.all();
		for (int from = 0; from < all.size(); from += RETINT_BATCH) {
			final List<LodChunkData> batch = all.subList(from, Math.min(all.size(), from + RETINT_BATCH));
			final LodWorldScanner.Finisher finisher = LodWorldScanner.finisher(level);
			WORKERS.execute(() -> {
				for (final LodChunkData data : batch) {
					try {
						current.put(finisher.retint(data));
					} catch (final RuntimeException ex) {
						logFailure("re-tint chunk " + data.chunkX() + ", " + data.chunkZ(), ex);
					}
				}
			});
		}
	}

	// ==================== Scheduling ====================

	/** Queues sector builds for in-range, modified, out-of-date or newly detail-leveled sectors. */
	private static void schedule(final LodDataStore current, final double cameraX, final double cameraZ,
			final int radiusChunks) {
		// Sectors are 256 blocks (16 chunks). Radius 32 chunks is 512 blocks, centred on sector x
		// >> 8, with reach 512 >> 8 plus 1 = 3, so a 7 by 7 sector square is checked against the
		// true distance.
		final int radiusBlocks = radiusChunks << 4;
		final int centerX = Mth.floor(cameraX) >> 8;
		final int centerZ = Mth.floor(cameraZ) >> 8;
		final int reach = (radiusBlocks >> 8) + 1;
		final int colorGeneration = LodBlockColors.generation();
		final int colorEpoch = LodBlockColors.epoch();
		CANDIDATES.clear();

		// Large radii only visit sectors that have data or a mesh instead of the whole square.
		if (reach > 16) {
			// The sparse walk is taken when reach exceeds 16, i.e. at 256 chunks and above. It
			// visits sectors with data plus sectors with a mesh, so meshes whose data is gone are
			// still found and removed.
			final LongOpenHashSet toCheck = new LongOpenHashSet();
			toCheck.addAll(current.activeSectorKeys());
			toCheck.addAll(NativeLodRenderer.meshKeys());
			for (final long key : toCheck) {
				final int sectorX = LodDataStore.keyX(key);
				final int sectorZ = LodDataStore.keyZ(key);
				// The cheap square test runs before the distance calculation.
				if (Math.abs(sectorX - centerX) > reach || Math.abs(sectorZ - centerZ) > reach)
					continue;
				final double distance = LodMath.sectorDistance(cameraX, cameraZ, sectorX, sectorZ);
				if (distance > radiusBlocks)
					continue;
				final NativeLodRenderer.SectorMesh mesh = NativeLodRenderer.get(key);
				if (!current.hasSectorData(sectorX, sectorZ)) {
					if (mesh != null)
						NativeLodRenderer.remove(key);
					continue;
				}
				if (IN_FLIGHT.contains(key))
					continue;
				final float zoomFactor = PrZoom.zoomFactor();
				// The current mesh level, or -1 when there is none, goes into the level choice
				// along with the zoom factor.
				final int level = LodMath.levelFor(distance, mesh == null ? -1 : mesh.level, zoomFactor);
				if (mesh != null) {
					final boolean levelChanged = mesh.level != level;
					final boolean dataChanged = mesh.version != current.sectorVersion(sectorX, sectorZ);
					final boolean colorsChanged = mesh.colorGeneration != colorGeneration
							|| (mesh.fallbackColors && mesh.colorEpoch != colorEpoch);
					if (!levelChanged && !dataChanged && !colorsChanged)
						continue;
					if (!levelChanged && tick - mesh.builtTick < MIN_REMESH_TICKS)
						continue;
				}
				CANDIDATES.add(new Candidate(sectorX, sectorZ, level, distance));
			}
		} else {
			// Small radii check every sector in the square, with the same rules as the sparse
			// walk.
			for (int sectorZ = centerZ - reach; sectorZ <= centerZ + reach; sectorZ++) {
				for (int sectorX = centerX - reach; sectorX <= centerX + reach; sectorX++) {
					final double distance = LodMath.sectorDistance(cameraX, cameraZ, sectorX, sectorZ);
					if (distance > radiusBlocks)
						continue;
					final long key = LodDataStore.key(sectorX, sectorZ);
					final NativeLodRenderer.SectorMesh mesh = NativeLodRenderer.get(key);
					if (!current.hasSectorData(sectorX, sectorZ)) {
						if (mesh != null)
							NativeLodRenderer.remove(key);
						continue;
					}
					if (IN_FLIGHT.contains(key))
						continue;

					final float zoomFactor = PrZoom.zoomFactor();
					final int level = LodMath.levelFor(distance, mesh == null ? -1 : mesh.level, zoomFactor);
					if (mesh != null) {
						final boolean levelChanged = mesh.level != level;
						final boolean dataChanged = mesh.version != current.sectorVersion(sectorX, sectorZ);
						final boolean colorsChanged = mesh.colorGeneration != colorGeneration
								|| (mesh.fallbackColors && mesh.colorEpoch != colorEpoch);
						if (!levelChanged && !dataChanged && !colorsChanged)
							continue;
						// Data or color changes are debounced; level changes apply immediately.
						if (!levelChanged && tick - mesh.builtTick < MIN_REMESH_TICKS)
							continue;
					}
					CANDIDATES.add(new Candidate(sectorX, sectorZ, level, distance));
				}
			}
		}

		// Nearest sectors take the free job slots first; when IN_FLIGHT already fills
		// MAX_MESH_JOBS, slots is zero or less and nothing is submitted.
		CANDIDATES.sort(NEAR_FIRST);
		final int slots = MAX_MESH_JOBS - IN_FLIGHT.size();
		for (int i = 0; i < CANDIDATES.size() && i < slots; i++)
			submit(current, CANDIDATES.get(i));

		// Meshes are kept one sector (256 blocks) beyond the radius before the renderer drops
		// them.
		NativeLodRenderer.retainWithin(cameraX, cameraZ, radiusBlocks + 256);
	}

	/**
	 * The key is marked in flight before the task is queued. The task always posts a result, with
	 * a null mesh and version 0 on failure, so the drain clears the key. Color state is read
	 * before meshing, so a color change during the build leaves the mesh marked older and it is
	 * rebuilt later.
	 */
	private static void submit(final LodDataStore current, final Candidate candidate) {
		final long key = LodDataStore.key(candidate.sectorX(), candidate.sectorZ());
		IN_FLIGHT.add(key);
		WORKERS.execute(() -> {
			final int colorGeneration = LodBlockColors.generation();
			final int colorEpoch = LodBlockColors.epoch();
			int version = 0;
			boolean fallbackColors = false;
			LodMesh mesh = null;
			try {
				final LodDataStore.SectorSnapshot snapshot = current.snapshotSector(
						candidate.sectorX(), candidate.sectorZ());
				version = snapshot.version();
				final LodBlockColors.Source colors = LodBlockColors.source();
				mesh = NativeLodMesher.mesh(candidate.sectorX(), candidate.sectorZ(), snapshot.chunks(),
						candidate.level(), colors);
				fallbackColors = colors.usedFallback();
			} catch (final RuntimeException ex) {
				logFailure("mesh sector " + candidate.sectorX() + ", " + candidate.sectorZ(), ex);
			}
			COMPLETED.add(new MeshResult(current, key, candidate.level(), version,
					colorGeneration, colorEpoch, fallbackColors, mesh));
		});
	}

	/** Hands finished meshes to the renderer, bounded by an upload count and a byte budget. */
	private static void drainCompleted(final int maxUploads, final long maxBytes) {
		// Limits are checked before each poll: with the 8 MiB frame budget, meshes of 6 and then 5
		// MiB both upload (6 < 8), and the loop stops at 11. A null mesh counts as an upload but
		// adds no bytes. Results for an older store are skipped without counting; stop already
		// cleared their keys.
		final LodDataStore current = store;
		int uploads = 0;
		long bytes = 0;
		MeshResult result;
		while (uploads < maxUploads && bytes < maxBytes && (result = COMPLETED.poll()) != null) {
			if (result.store() != current)
				continue;
			IN_FLIGHT.remove(result.key());
			NativeLodRenderer.accept(result.key(), result.level(), result.version(),
					result.colorGeneration(), result.colorEpoch(),
					result.fallbackColors(), result.mesh(), tick);
			uploads++;
			if (result.mesh() != null)
				bytes += result.mesh().byteSize();
		}
	}

	// ==================== Rendering ====================

	private static void onRenderStage(final RenderLevelStageEvent event) {
		// Only the sky and translucent block stages are handled; at the sky stage the drawn flag
		// is reset and the frame's upload batch drained before anything can return early.
		final RenderLevelStageEvent.Stage stage = event.getStage();
		final boolean sky = stage == RenderLevelStageEvent.Stage.AFTER_SKY;
		if (!sky && stage != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS)
			return;
		final Minecraft mc = Minecraft.getInstance();
		if (!running || mc.level == null || mc.level != trackedLevel)
			return;

		final LodShaderSupport shaders = shaderSupport();
		final boolean packInUse = CalnolorShaders.isPackInUseQuick();
		if (sky) {
			frameActive = false;
			drainCompleted(UPLOADS_PER_FRAME, UPLOAD_BYTES_PER_FRAME);
		} else if (shaders == null) {
			// The water pass has nothing to do in the native renderer.
			return;
		}

		final Camera camera = event.getCamera();
		// Nothing is drawn while the camera is inside a fluid.
		if (camera.getFluidInCamera() != FogType.NONE)
			return;
		final int radiusBlocks = CalnolorConfig.prFarlandsDistance << 4;
		// Farlands are drawn only when their radius exceeds the vanilla clip radius by more than
		// 16 blocks.
		final float clipRadius = LodMath.clipRadius(mc.options.getEffectiveRenderDistance());
		if (radiusBlocks <= clipRadius + 16f)
			return;

		// With a shader pack in use, opaque terrain is drawn after the sky stage and water after
		// translucent blocks.
		if (packInUse) {
			// With a pack in use but no farlands support, neither stage draws anything.
			if (shaders != null) {
				if (sky)
					shaders.renderOpaque(camera.getPosition(), clipRadius);
				else
					shaders.renderWater(camera.getPosition(), clipRadius);
			}
			return;
		}

		// The native renderer draws the whole farlands frame once, after the sky stage.
		if (!sky || !PrRenderHooks.isClearAir(camera))
			return;

		// For every fog setting other than 3 the range is clamped to the horizon solved this
		// frame; setting 3 records a horizon of zero.
		final int vanillaBlocks = mc.options.getEffectiveRenderDistance() << 4;
		float[] fog = LodMath.farlandsFogRange(vanillaBlocks, radiusBlocks, CalnolorConfig.prFarlandsFog);
		if (CalnolorConfig.prFarlandsFog != 3) {
			final float horizon = NativeLodRenderer.horizon(event.getModelViewMatrix(),
					event.getProjectionMatrix(), camera.getPosition(), clipRadius);
			fog = LodMath.clampFogToHorizon(fog, horizon);
			frameHorizon = horizon;
		} else {
			frameHorizon = 0f;
		}
		// Frame fog values and the drawn flag change only when the renderer reports a draw, so the
		// getters keep the last drawn frame's values.
		if (NativeLodRenderer.render(event.getModelViewMatrix(), event.getProjectionMatrix(),
				camera.getPosition(), clipRadius, radiusBlocks, fog[0], fog[1])) {
			frameActive = true;
			frameFogStart = fog[0];
			frameFogEnd = fog[1];
		}
	}

	/**
	 * Farlands support exists only under a shaded pack pipeline; otherwise this returns null.
	 */
	@Nullable
	private static LodShaderSupport shaderSupport() {
		return CalnolorShaders.getPipelineManager().getPipelineNullable()
				instanceof ShadedWorldRenderingPipeline pipeline ? pipeline.getFarlands() : null;
	}

	// ==================== Plumbing ====================

	private static ThreadPoolExecutor createWorkers() {
		// Core and maximum sizes are equal and the queue is unbounded, so the pool stays at
		// WORKER_THREADS; idle threads still exit after 30 seconds because core timeout is
		// allowed. Threads are daemons at priority NORM_PRIORITY - 2, which is 3.
		final AtomicInteger ids = new AtomicInteger();
		final ThreadPoolExecutor pool = new ThreadPoolExecutor(WORKER_THREADS, WORKER_THREADS,
				30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), task -> {
			final Thread thread = new Thread(task, "Calnolor-LOD-Worker-" + ids.incrementAndGet());
			thread.setDaemon(true);
			thread.setPriority(Thread.NORM_PRIORITY - 2);
			thread.setUncaughtExceptionHandler((t, ex) -> Calnolor.LOGGER.error("Uncaught error on {}", t.getName(), ex));
			return thread;
		});
		pool.allowCoreThreadTimeOut(true);
		return pool;
	}

	/**
	 * The atomic count keeps concurrent worker failures numbered in order; the fifth message adds
	 * the suppression note and later ones are not logged.
	 */
	private static void logFailure(final String what, final RuntimeException ex) {
		final int count = FAILURES.incrementAndGet();
		if (count <= MAX_LOGGED_FAILURES)
			Calnolor.LOGGER.warn("Farlands LOD: failed to {}{}", what,
					count == MAX_LOGGED_FAILURES ? " (further failures are not logged)" : "", ex);
	}
}
