/*
 * Pregenerates chunks in a disc around an origin, with at most one task active at a time through
 * the class-locked static start, stop, status and stopAll. Positions come from a cached list
 * ordered by distance from the centre. A background job takes batches of positions not yet
 * generated under queueLock and hands them to the server thread. The server thread adds tickets
 * and requests each chunk at FULL or TERRAIN status. Each result releases its ticket, updates the
 * counters and may trigger a refill, while progress is broadcast and the level is saved
 * periodically and at the end.
 */
package net.calnolor.world;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.visitors.CollectFields;
import net.minecraft.nbt.visitors.FieldSelector;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Util;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PrPregenTask {
	/**
	 * FULL requests ChunkStatus.FULL and skips only chunks saved as full. LOD requests TERRAIN and
	 * skips chunks saved with any of the statuses listed in isChunkFullyGenerated.
	 */
	public enum Mode { FULL, LOD }

	private static final Logger LOGGER = LoggerFactory.getLogger("Calnolor-Pregen");
	/**
	 * Upper bound on chunks in flight; a refill starts once the in-flight count falls to a quarter
	 * of this.
	 */
	private static final int BATCH_SIZE = 32;

	private final CommandSourceStack source;
	private final MinecraftServer server;
	private final ServerChunkCache chunkSource;
	private final ServerLevel serverLevel;
	private final int originX, originZ, radius;
	private final Mode mode;
	/**
	 * Flattened dx,dz pairs, so the array is twice the position count and cursor advances by two
	 * per position.
	 */
	private final int[] spiral;
	private final int totalCount;
	private int cursor = 0;
	private final Object queueLock = new Object();
	/**
	 * Chunks handed to the server thread whose results have not yet arrived.
	 */
	private final AtomicInteger queuedCount = new AtomicInteger();
	private final AtomicInteger okCount = new AtomicInteger();
	private final AtomicInteger errorCount = new AtomicInteger();
	private final AtomicInteger skippedCount = new AtomicInteger();
	private final AtomicBoolean running = new AtomicBoolean(false);
	private volatile boolean stopped = false;
	private long startTime;
	private long lastReportTime;
	private int lastReportChunks;
	/**
	 * Starts at -1 so the 0% milestone is reported on the first update.
	 */
	private int lastReportMilestone = -1;

	/**
	 * Each queued chunk holds one of these tickets from acquireChunk until its result reaches
	 * acceptChunkResult.
	 */
	private static final TicketType PREGEN_TICKET = new TicketType(0L, 2);

	private PrPregenTask(CommandSourceStack source, ServerLevel serverLevel, int originX, int originZ, int radius, Mode mode) {
		this.source = source;
		this.serverLevel = serverLevel;
		this.server = serverLevel.getServer();
		this.chunkSource = serverLevel.getChunkSource();
		this.originX = originX;
		this.originZ = originZ;
		this.radius = radius;
		this.mode = mode;
		this.spiral = spiral(radius);
		// For example, radius 1 gives 5 positions: the centre and its four neighbours.
		this.totalCount = this.spiral.length / 2;
	}

	private static volatile PrPregenTask activeTask = null;

	/**
	 * Only a running task blocks a new one; a finished task left in activeTask is simply replaced.
	 */
	public static synchronized void start(CommandSourceStack source, ServerLevel level, int originX, int originZ, int radius, Mode mode) {
		if (activeTask != null && activeTask.isRunning()) {
			source.sendFailure(Component.translatable("calnolor.command.pregen.already_running"));
			return;
		}
		activeTask = new PrPregenTask(source, level, originX, originZ, radius, mode);
		source.sendSuccess(() -> Component.translatable("calnolor.command.pregen.started",
			radius, radius * 16, mode.name().toLowerCase(), originX, originZ, activeTask.totalCount), true);
		// Returns at once, because the work starts on the background executor.
		activeTask.run();
	}

	public static synchronized void stop(CommandSourceStack source) {
		if (activeTask != null && activeTask.isRunning()) {
			activeTask.stop();
			activeTask = null;
		} else {
			source.sendFailure(Component.translatable("calnolor.command.pregen.not_running"));
		}
	}

	public static synchronized void status(CommandSourceStack source) {
		if (activeTask != null && activeTask.isRunning()) {
			activeTask.reportStatus(source);
		} else {
			source.sendSuccess(() -> Component.translatable("calnolor.command.pregen.not_running"), false);
		}
	}

	public static synchronized void stopAll() {
		if (activeTask != null) {
			activeTask.stop();
			activeTask = null;
		}
	}

	public boolean isRunning() {
		// Becomes false after completion as well as after stop, even while activeTask still points
		// to the task.
		return running.get() && !stopped;
	}

	private void run() {
		running.set(true);
		startTime = System.currentTimeMillis();
		lastReportTime = startTime;
		lastReportChunks = 0;
		CompletableFuture.runAsync(this::tryEnqueueTasks, Util.backgroundExecutor());
	}

	/**
	 * Taking queueLock lets a batch already being collected finish first; enqueueChunks then
	 * returns before adding tickets. Chunks already requested still arrive and release their
	 * tickets.
	 */
	public void stop() {
		synchronized (queueLock) {
			stopped = true;
			running.set(false);
		}
		int done = okCount.get() + errorCount.get() + skippedCount.get();
		double percent = totalCount > 0 ? (done / (double)totalCount * 100) : 0;
		broadcastMessage(Component.translatable("calnolor.command.pregen.stopped",
			done, totalCount, String.format(Locale.ROOT, "%.1f", percent)));
	}

	public void reportStatus(CommandSourceStack requester) {
		int done = okCount.get() + errorCount.get() + skippedCount.get();
		double percent = totalCount > 0 ? (done / (double)totalCount * 100) : 0;
		// Elapsed time is at least one second to avoid division by zero; for example, 600 done in
		// 120 s gives 5 cps, and 400 remaining then gives 80 s.
		long elapsedSec = Math.max(1, (System.currentTimeMillis() - startTime) / 1000);
		int cps = (int)(done / elapsedSec);
		long remaining = Math.max(0, totalCount - done);
		long remainingSecs = cps > 0 ? (remaining / cps) : 0;
		requester.sendSuccess(() -> Component.translatable("calnolor.command.pregen.status",
			done, totalCount, String.format(Locale.ROOT, "%.1f", percent), mode.name().toLowerCase(), cps,
			formatTime(elapsedSec), formatTime(remainingSecs), errorCount.get()), false);
	}

	private void tryEnqueueTasks() {
		synchronized (queueLock) {
			if (stopped)
				return;

			// Tops the in-flight count up to BATCH_SIZE; for example, with 8 queued, 24 more are
			// collected.
			int enqueueCount = BATCH_SIZE - queuedCount.get();
			if (enqueueCount <= 0)
				return;

			LongList chunks = collectChunks(enqueueCount);
			if (chunks.isEmpty()) {
				// Handles the case where the last positions were all skipped, so no result
				// callback would see the end. getAndSet lets only one caller report completion.
				if (cursor >= spiral.length && queuedCount.get() == 0 && running.getAndSet(false)) {
					onComplete();
					stopped = true;
					running.set(false);
				}
				return;
			}

			// The count is raised before the hand-off, so a concurrent refill sees these chunks as
			// in flight.
			queuedCount.getAndAdd(chunks.size());

			server.submit(() -> enqueueChunks(chunks));
		}
	}

	private LongList collectChunks(int count) {
		LongArrayList list = new LongArrayList(count);
		// Skipped positions count as progress immediately and do not use a batch slot, so one call
		// may scan many stored chunks.
		while (cursor < spiral.length && list.size() < count) {
			int dx = spiral[cursor++];
			int dz = spiral[cursor++];
			int cx = originX + dx;
			int cz = originZ + dz;
			ChunkPos pos = new ChunkPos(cx, cz);

			// Blocks this background thread until the stored chunk data has been scanned.
			if (isChunkFullyGenerated(pos)) {
				skippedCount.incrementAndGet();
				onProgressUpdate(false);
			} else {
				list.add(pos.pack());
			}
		}
		return list;
	}

	private void enqueueChunks(LongList chunks) {
		if (stopped)
			return;

		for (int i = 0; i < chunks.size(); i++) {
			long chunkPos = chunks.getLong(i);
			acquireChunk(chunkPos);
		}

		// Ticks the chunk cache once, after all tickets are added and before any future is
		// requested.
		chunkSource.tick(() -> false, true);


		ChunkStatus targetStatus = (mode == Mode.LOD) ? ChunkStatus.TERRAIN : ChunkStatus.FULL;

		for (int i = 0; i < chunks.size(); i++) {
			long chunkLongPos = chunks.getLong(i);
			int cx = ChunkPos.getX(chunkLongPos);
			int cz = ChunkPos.getZ(chunkLongPos);

			// Callbacks run on the server executor. An exception becomes an error result, so
			// counting and ticket release happen either way.
			chunkSource.getChunkFuture(cx, cz, targetStatus, true).whenCompleteAsync((result, throwable) -> {
				if (throwable == null) {
					acceptChunkResult(chunkLongPos, result);
				} else {
					LOGGER.warn("Calnolor pregen: chunk [{}, {}] error", cx, cz, throwable);
					acceptChunkResult(chunkLongPos, ChunkResult.error("Chunk load failed"));
				}
			}, server);
		}
	}

	private void acceptChunkResult(long chunk, ChunkResult<ChunkAccess> result) {
		// The ticket is released whatever the outcome.
		server.submit(() -> releaseChunk(chunk));
		ChunkAccess chunkAccess = null;

		if (result == null || !result.isSuccess()) {
			errorCount.incrementAndGet();
		} else {
			okCount.incrementAndGet();
			chunkAccess = result.orElse(null);
		}

		onProgressUpdate(false);

		// The refill threshold is BATCH_SIZE / 4 = 8. Every result that leaves 8 or fewer in
		// flight starts a refill, and tryEnqueueTasks only adds the shortfall.
		int remaining = queuedCount.decrementAndGet();
		if (remaining <= BATCH_SIZE / 4 && !stopped) {
			CompletableFuture.runAsync(this::tryEnqueueTasks, Util.backgroundExecutor());
		}
		// Only the first of this and the background refill to see the end reports completion.
		if (cursor >= spiral.length && remaining == 0 && !stopped && running.getAndSet(false)) {
			onComplete();
			stopped = true;
			running.set(false);
		}

		// Saves when resolved chunks reach 999, 1999 and so on; skipped chunks do not count.
		if ((okCount.get() + errorCount.get()) % 1000 == 999) {
			server.submit(() -> serverLevel.save(null, false, false));
		}
	}

	/**
	 * Synchronized because it is called from the background collector and from result callbacks.
	 */
	private synchronized void onProgressUpdate(boolean force) {
		int done = okCount.get() + errorCount.get() + skippedCount.get();
		long now = System.currentTimeMillis();
		boolean timeInterval = now - lastReportTime >= 5000;
		// Progress in tenths; for example, 2,350 of 10,000 gives 2, which is reported once it
		// exceeds the last reported value.
		int currentPercent = totalCount > 0 ? (int)((done / (double)totalCount) * 10) : 0;
		boolean percentMilestone = currentPercent > lastReportMilestone && currentPercent <= 10;
		if (force || timeInterval || percentMilestone) {
			lastReportMilestone = currentPercent;
			long dt = now - lastReportTime;
			int dChunks = done - lastReportChunks;
			lastReportTime = now;
			lastReportChunks = done;
			// Rate over the interval since the last report; for example, 500 chunks in 5,000 ms
			// gives 100 cps.
			int cps = dt > 0 ? (int)((dChunks * 1000.0) / dt) : 0;
			double percent = totalCount > 0 ? (done / (double)totalCount * 100) : 100;
			long remaining = Math.max(0, totalCount - done);
			long remainingSecs = cps > 0 ? (remaining / cps) : 0;

			Component eta = formatTime(remainingSecs);
			Component msg = Component.translatable("calnolor.command.pregen.progress",
				done, totalCount, String.format(Locale.ROOT, "%.1f", percent), cps, eta
			);
			server.execute(() -> broadcastMessage(msg));
		}
	}

	private void onComplete() {
		long elapsedSec = Math.max(1, (System.currentTimeMillis() - startTime) / 1000);
		int ok = okCount.get();
		int skipped = skippedCount.get();
		int err = errorCount.get();
		// The average rate includes skipped and failed chunks.
		int avgRate = (int)((ok + skipped + err) / elapsedSec);

		Component msg = Component.translatable("calnolor.command.pregen.completed",
			ok, skipped, err, formatTime(elapsedSec), avgRate
		);
		server.execute(() -> broadcastMessage(msg));

		server.submit(() -> serverLevel.save(null, false, false));
	}

	private void acquireChunk(long chunk) {
		ChunkPos pos = ChunkPos.unpack(chunk);
		chunkSource.addTicketWithRadius(PREGEN_TICKET, pos, 0);
	}

	private void releaseChunk(long chunk) {
		ChunkPos pos = ChunkPos.unpack(chunk);
		chunkSource.removeTicketWithRadius(PREGEN_TICKET, pos, 0);
	}

	/**
	 * Reads only the Status string from stored data without loading the chunk. Missing data or a
	 * non-compound result counts as not generated.
	 */
	private boolean isChunkFullyGenerated(ChunkPos pos) {
		CollectFields collectFields = new CollectFields(new FieldSelector(StringTag.TYPE, "Status"));
		chunkSource.chunkScanner().scanChunk(pos, collectFields).join();

		if (collectFields.getResult() instanceof CompoundTag compoundTag) {
			String status = compoundTag.getString("Status").orElse("");

			if (mode == Mode.LOD) {
				return "minecraft:full".equals(status) ||
					"minecraft:terrain".equals(status) ||
					"minecraft:surface".equals(status) ||
					"minecraft:carvers".equals(status) ||
					"minecraft:features".equals(status) ||
					"minecraft:initialize_light".equals(status) ||
					"minecraft:light".equals(status) ||
					"minecraft:spawn".equals(status);
			} else {

				return "minecraft:full".equals(status);
			}
		}
		return false;
	}

	private void broadcastMessage(Component comp) {
		// In singleplayer, messages go only to the command source; otherwise they go to all
		// players.
		if (server.isSingleplayer()) {
			if (source != null) {
				source.sendSuccess(() -> comp, false);
			}
		} else {
			server.getPlayerList().broadcastSystemMessage(comp, false);
		}
	}

	/**
	 * For example, 3725 s gives 62 minutes and 5 s, then 1 h 02 min 05 s.
	 */
	private static Component formatTime(long seconds) {
		if (seconds < 60)
			return Component.translatable("calnolor.command.time.seconds", seconds);
		long minutes = seconds / 60;
		long secs = seconds % 60;
		if (minutes < 60) {
			return Component.translatable("calnolor.command.time.minutes_seconds",
				minutes, String.format(Locale.ROOT, "%02d", secs));
		}
		long hours = minutes / 60;
		long mins = minutes % 60;
		return Component.translatable("calnolor.command.time.hours_minutes_seconds",
			hours, String.format(Locale.ROOT, "%02d", mins), String.format(Locale.ROOT, "%02d", secs));
	}

	/**
	 * Keyed by radius and guarded by the synchronized spiral method. Returned arrays are shared
	 * between tasks.
	 */
	private static final Int2ObjectOpenHashMap<int[]> SPIRAL_CACHE = new Int2ObjectOpenHashMap<>();

	private static synchronized int[] spiral(int radius) {
		if (radius < 0)
			throw new IllegalArgumentException("radius=" + radius);

		int[] cached = SPIRAL_CACHE.get(radius);
		if (cached != null)
			return cached;

		// Sized for the full square, but only entries inside the disc are filled and sorted.
		int side = 2 * radius + 1;
		long[] packed = new long[side * side];

		int count = 0;
		// The disc includes offsets with dx² + dz² ≤ radius²; for example, radius 2 yields 13
		// positions.
		long limit = (long)radius * radius;
		for (int dz = -radius; dz <= radius; dz++) {
			for (int dx = -radius; dx <= radius; dx++) {
				long distance = (long)dx * dx + (long)dz * dz;
				if (distance <= limit) {
					// Squared distance sits in the high bits, then dx + radius in bits 16 to 31
					// and dz + radius in bits 0 to 15. Sorting the longs therefore orders by
					// distance, then dx, then dz, while the offsets fit only while 2·radius ≤
					// 65535.
					packed[count++] = (distance << 32) | ((long)(dx + radius) << 16) | (dz + radius);
				}
			}
		}

		Arrays.sort(packed, 0, count);

		int[] out = new int[count * 2];
		for (int i = 0; i < count; i++) {
			// Unpacks the two 16-bit fields and subtracts radius to restore signed offsets.
			out[2 * i] = (int)((packed[i] >>> 16) & 0xFFFFL) - radius;
			out[2 * i + 1] = (int)(packed[i] & 0xFFFFL) - radius;
		}

		SPIRAL_CACHE.put(radius, out);
		return out;
	}
}
