package net.calnolor.farlands.lod;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import net.minecraft.world.level.ChunkPos;
import net.calnolor.farlands.gen.TerrainSource;
import net.calnolor.farlands.work.WorkerPool;

import org.jspecify.annotations.Nullable;

/**
 * One world’s LOD state: the tile cache, the real-chunk overlay, LRU eviction, coalesced async
 * generation, an optional disk cache and an optional {@link ChunkSupplier} of saved chunks.
 *
 * <p>Generation and saved-chunk loading run on {@link WorkerPool} threads and publish back through
 * the concurrent maps and the change queue.
 */
public final class LodWorld {

   /** Soft cap on cached land tiles before least-recently-unused ones are evicted. */
   private static final int MAX_TILES = 1_200;
   /** Soft cap on retained real (vanilla) chunks before least-recently-unused ones are dropped. */
   private static final int MAX_REAL_CHUNKS = 8_000;
   /** A queued generation is skipped if its tile has not been used for this long. */
   private static final long STALE_MILLIS = 600L;
   /** Tiles unused for longer than this are evicted. */
   private static final long IDLE_MILLIS = 4_000L;
   /** When the cache is over its cap, evict anything unused for longer than this. */
   private static final long CROWDED_IDLE_MILLIS = 600L;
   /** A tile left incomplete (budget hit) is retried after this many milliseconds. */
   private static final long RETRY_MILLIS = 10_000L;
   /** Incomplete tiles unused for longer than this stop being retried and are released. */
   private static final long RETRY_WINDOW_MILLIS = 60_000L;
   /** After this long with nothing generated, trim the source. */
   private static final long TRIM_MILLIS = 10_000L;

   /**
    * Published tiles by tile key. Every write here happens under writeLock, after the real overlay
    * has been applied.
    */
   private final LongKeyMap<LodTile> tiles = new LongKeyMap<>();
   /** Tile key → last use (ms). Entries are kept for a while after a tile is evicted. */
   private final LongKeyMap<Long> lastUse = new LongKeyMap<>();
   /**
    * Tile keys with a generation queued or running. A duplicate add fails, which is how repeated
    * requests are coalesced.
    */
   private final LongKeySet pending = new LongKeySet();
   /**
    * Keys whose resident tile is an incomplete preview. tick() never retries these; a later leaf
    * request completes them.
    */
   private final LongKeySet previews = new LongKeySet();
   /** Real chunk columns, keyed by packed chunk position, overlaid onto tiles. */
   private final LongKeyMap<ChunkColumns> real = new LongKeyMap<>();
   /** chunk key → last observation millis; the real-overlay LRU. */
   private final LongKeyMap<Long> realUse = new LongKeyMap<>();
   /** Tiles whose cached image changed since the last drain (published by workers, read by render). */
   private final ConcurrentLinkedQueue<Long> changed = new ConcurrentLinkedQueue<>();
   /** Tiles overlapping newly ingested chunks that still need the real overlay re-applied. */
   private final LongKeySet dirty = new LongKeySet();
   /** Budget-limited tiles → last generation attempt millis, retried after {@link #RETRY_MILLIS}. */
   private final LongKeyMap<Long> incomplete = new LongKeyMap<>();
   /** Tile key → [next eligible millis, consecutive failures] for retry backoff. */
   private final LongKeyMap<long[]> failures = new LongKeyMap<>();
   /** Retried tiles → [use time written by tick(), use time it replaced]. */
   private final LongKeyMap<long[]> retryUse = new LongKeyMap<>();
   /** Guards applying the real overlay to a tile and publishing the result. */
   private final Object writeLock = new Object();
   private final WorkerPool pool;
   private final @Nullable TerrainSource source;
   private final @Nullable ChunkSupplier saved;
   private final @Nullable TileCache cache;
   /** Chunks known to hold no saved data, so they are not requested again. Present ones come back
    * via {@code real}. */
   private final LongKeySet absent = new LongKeySet();

   /**
    * The last value passed to request(). Retries from tick() and upgrade() reuse it, so the most
    * recent caller decides.
    */
   private volatile boolean allowGenerate = true;
   // Throughput metrics, updated from worker threads.
   private final AtomicLong generated = new AtomicLong();
   private final AtomicLong generationNanos = new AtomicLong();
   private final AtomicLong cacheHits = new AtomicLong();
   private final AtomicLong cacheMisses = new AtomicLong();
   private final AtomicLong cacheStale = new AtomicLong();
   /** Millis of the last completed generation — drives trimming the source when idle. */
   private volatile long lastGenerated = now();
   /**
    * Set when the source has been trimmed. Cleared by the next generation, so trim runs at most
    * once per quiet stretch.
    */
   private volatile boolean trimmed;
   private volatile boolean closed;
   /** Predicted tiles handed over by {@link #warm}, consumed by {@link #takeWarm} until {@link #warmUntil}. */
   private volatile @Nullable Map<Long, LodTile> warm;
   private volatile long warmUntil;

   public LodWorld(final WorkerPool pool, @Nullable final TerrainSource source, @Nullable final ChunkSupplier saved, @Nullable final TileCache cache) {
      this.pool = pool;
      this.source = source;
      this.saved = saved;
      this.cache = cache;
   }

   /**
    * Monotonic milliseconds from nanoTime. The origin is arbitrary, so these values are only
    * compared with each other, never with wall-clock time.
    */
   private static long now() {
      return System.nanoTime() / 1_000_000L;
   }

   public boolean canGenerate() {
      return this.source != null;
   }

   /** Offers predicted tiles that generation may use instead of generating, for {@code keepMillis}. */
   public void warm(final Map<Long, LodTile> tiles, final long keepMillis) {
      // warmUntil is written before the volatile warm. A reader that sees the new map then also
      // sees its expiry, never an older one.
      this.warmUntil = now() + keepMillis;
      this.warm = tiles;
   }

   /** Takes (and removes) a predicted tile for {@code key}, or {@code null} once the snapshot expired. */
   private @Nullable LodTile takeWarm(final long key) {
      final Map<Long, LodTile> w = this.warm;
      if (w == null) return null;
      if (now() > this.warmUntil) {
         this.warm = null;
         // The caller's map is emptied on expiry. takeWarm runs on worker threads, so entries are
         // removed from it concurrently.
         w.clear();
         return null;
      }
      return w.remove(key);
   }

   public void tick(final long frame) {
      // The retry scan runs only on every 60th frame, and frame 0 counts.
      if (frame % 60L != 0L || this.incomplete.isEmpty()) return;
      final long now = now();
      // Due keys are collected first and removed afterwards, so incomplete is not changed while
      // its entry view is being walked.
      final LongArrayList due = new LongArrayList();
      for (final Map.Entry<Long, Long> e : this.incomplete.entrySet()) {
         if (now - e.getValue() >= RETRY_MILLIS) due.add(e.getKey());
      }
      for (int i = 0; i < due.size(); i++) {
         final long tile = due.getLong(i);
         this.incomplete.remove(tile);
         final Long used = this.lastUse.get(tile);
         final long[] mark = this.retryUse.get(tile);
         // A use time written by an earlier retry is not a view; fall back to the one it replaced.
         final Long seen = mark != null && used != null && used == mark[0] ? Long.valueOf(mark[1]) : used;
         // Only tiles that are still being viewed get another go; the rest are simply released.
         if (seen != null && now - seen <= RETRY_WINDOW_MILLIS) {
            // Refreshing the use time is required. Without it, generate() would drop the retry at
            // once, because the STALE_MILLIS (600 ms) check is far shorter than the 60 s window.
            this.lastUse.set(tile, now);
            this.retryUse.set(tile, new long[] {now, seen});
            // Retries always ask for a full tile, never a preview.
            this.submit(tile, 1_000.0D, this.source != null && this.allowGenerate);
         } else this.retryUse.remove(tile);
      }
   }

   /** Returns the cached tile for a key, or {@code null} (nothing drawn) until it is generated. */
   public @Nullable LodTile get(final long key) {
      final LodTile tile = this.tiles.get(key);
      // Only hits refresh the use time. A miss leaves no trace here, so an unrequested key never
      // becomes resident through get().
      if (tile != null) this.lastUse.set(key, now());
      return tile;
   }

   /** Takes one tile whose cached image changed, or {@code null}. */
   public @Nullable Long pollChanged() {
      // A key can be queued more than once, once for each publish since the last poll.
      return this.changed.poll();
   }

   /** Tiles currently waiting on an async generation. */
   public int pendingCount() {
      return this.pending.size();
   }

   /** Tiles generated since startup (excluding disk-cache hits). */
   public long generatedCount() {
      return this.generated.get();
   }

   /** Cumulative nanoseconds spent generating tiles, including waiting for saved chunks. */
   public long generationNanos() {
      return this.generationNanos.get();
   }

   /** Tiles served straight from the disk cache: complete copies, or partial copies that cannot improve. */
   public long cacheHits() {
      return this.cacheHits.get();
   }

   /** Tiles with no usable disk copy that had to be generated from scratch. */
   public long cacheMisses() {
      return this.cacheMisses.get();
   }

   /** Incomplete disk copies discarded because the requester was free to regenerate a better tile. */
   public long cacheStale() {
      return this.cacheStale.get();
   }

   /** Stats of this world's tile cache, or null without one. */
   public TileCache.@Nullable Stats cacheStats() {
      return this.cache == null ? null : this.cache.stats();
   }

   /** Land tiles currently held in memory. */
   public int tileCount() {
      return this.tiles.size();
   }

   /** Real chunk columns currently held in memory. */
   public int realChunkCount() {
      return this.real.size();
   }

   /** Requests a full (non-preview) tile. */
   public void request(final long key, final double score, final boolean allowGenerate) {
      // A leaf request, so a full tile rather than a preview.
      this.request(key, score, allowGenerate, true);
   }

   /** Whether {@code key} is currently a patchy preview that should be completed for sharp terrain. */
   public boolean isPreview(final long key) {
      return this.previews.contains(key);
   }

   /** Requests a full tile again with a new priority. */
   public void upgrade(final long key, final double urgency) {
      this.request(key, urgency, this.allowGenerate, true);
   }

   /** Requests a tile; a non-leaf request asks only for a preview. Missing tiles are always
    * submitted; incomplete ones only when generation is allowed and no retry or preview is pending. */
   public void request(final long key, final double score, final boolean allowGenerate, final boolean leaf) {
      final long now = now();
      // Set before submitting so the STALE_MILLIS check in generate() passes for this request.
      this.lastUse.set(key, now);
      this.allowGenerate = allowGenerate;
      final boolean generate = this.source != null && allowGenerate;
      final LodTile pinned = this.tiles.get(key);
      final boolean preview = !leaf;
      // Reads as: missing, or (incomplete and generating and not awaiting a tick() retry and not
      // an already-published preview). A missing tile is submitted even when generation is off;
      // that path builds an empty tile from saved chunks.
      if (pinned == null || !pinned.complete && generate && !this.incomplete.containsKey(key)
            && (!preview || !this.previews.contains(key))) {
         // A recently failed tile waits out its backoff instead of being resubmitted every frame.
         final long[] gate = this.failures.get(key);
         // gate[0] holds the earliest millis at which another attempt is allowed.
         if (gate == null || now >= gate[0]) this.submit(key, score, generate, preview);
      }
   }

   private void submit(final long key, final double score, final boolean allowGenerate) {
      this.submit(key, score, allowGenerate, false);
   }

   private void submit(final long key, final double score, final boolean allowGenerate, final boolean previewPublish) {
      // If the key is already pending, this request is dropped, including its score.
      if (!this.pending.add(key)) return;
      // The key leaves pending through generate()'s finally block; the second callback also
      // removes it.
      this.pool.submit(score, () -> this.generate(key, allowGenerate, previewPublish), () -> this.pending.remove(key));
   }

   private void generate(final long key, final boolean allowGenerate, final boolean previewPublish) {
      try {
         // Skip work queued before the world was closed.
         if (this.closed) return;
         final Long used = this.lastUse.get(key);
         // The tile has not been used within 600 ms, so it is skipped. Because pending is
         // released, a later request can submit it again.
         if (used == null || now() - used > STALE_MILLIS) return;
         final LodTile before = this.tiles.get(key);
         if (before != null && before.complete) return;
         final LodTile cached = this.cache == null ? null : this.cache.load(key);
         boolean fresh = false;
         final LodTile tile;
         // A cached copy is accepted if it is complete, if generation is off, or if the request is
         // only for a preview.
         if (cached != null && (cached.complete || !allowGenerate || previewPublish)) {
            this.cacheHits.incrementAndGet();
            tile = cached;
         } else if (allowGenerate) {
            if (this.cache != null) (cached == null ? this.cacheMisses : this.cacheStale).incrementAndGet();
            // Show the cached draft while generating, but only a complete tile may suppress generation.
            if (cached != null && before == null) this.publish(key, cached);
            final long started = System.nanoTime();
            final int level = LodTile.keyLevel(key);
            final int originTx = LodTile.keyX(key), originTz = LodTile.keyZ(key);
            // Start the saved-chunk read first so it overlaps generation; it is collected afterwards.
            final SavedRead sv = this.requestSaved(key);
            // A predicted tile handed over by warm() replaces generating this one.
            final LodTile early = previewPublish ? null : this.takeWarm(key);
            try {
               // allowGenerate is only true when source is non-null, because request() and tick()
               // both fold that check in.
               tile = early != null ? early : this.source.generate(level, originTx, originTz, previewPublish);
            } finally {
               // Runs even if generation throws, so saved chunks that were read still reach the
               // real overlay.
               this.applySaved(sv);
            }
            // A warmed tile is also counted as generated, and it is saved to the cache as fresh.
            this.generationNanos.addAndGet(System.nanoTime() - started);
            this.generated.incrementAndGet();
            this.lastGenerated = now();
            // Re-arms the idle trim in evict().
            this.trimmed = false;
            fresh = true;
         } else {
            // Without generation, load saved chunks and build an empty tile for the overlay.
            this.loadSaved(key);
            // An empty, incomplete tile with no real cells. The overlay below fills in what saved
            // chunks provide.
            tile = new TileBuilder().build(LodTile.keyLevel(key), LodTile.keyX(key), LodTile.keyZ(key), 0L, false);
         }
         // Results that arrive after close() are discarded.
         if (tile == null || this.closed) return;
         // Success clears any backoff, so the next failure starts again at 2 s.
         this.failures.remove(key);

         // A complete result clears the preview flag even when a preview was asked for.
         final boolean preview = previewPublish && !tile.complete;
         if (preview) this.previews.add(key); else this.previews.remove(key);

         // A tile can lag behind chunks observed meanwhile; apply the overlay and publish under the lock.
         final LodTile current;
         // Overlay and store happen atomically with respect to flushReal() and publish(). Chunks
         // ingested after this point are caught by a later flush.
         synchronized (this.writeLock) {
            current = this.applyRealArea(tile);
            this.tiles.set(key, current);
         }
         this.changed.add(key);

         // Incomplete tiles are retried later by tick().
         if (!current.complete && allowGenerate && !preview) this.incomplete.set(key, now());
         else { this.incomplete.remove(key); this.retryUse.remove(key); }

         // Save freshly generated tiles, or tiles the real overlay changed.
         if (this.cache != null && (fresh || current.realMask != tile.realMask)) this.cache.save(current);
      } catch (final RuntimeException | StackOverflowError failure) {
         this.fail(key);
         // Only RuntimeException and StackOverflowError start a backoff; other errors propagate
         // without one.
         throw failure;
      } finally {
         // Runs on every exit, including the early returns above.
         this.pending.remove(key);
      }
   }

   private void publish(final long key, final LodTile cached) {
      synchronized (this.writeLock) {
         // A draft never replaces a resident tile. The check sits under the lock so it cannot
         // overwrite a concurrent publish.
         if (this.tiles.containsKey(key)) return;
         final LodTile current = this.applyRealArea(cached);
         this.tiles.set(key, current);
      }
      this.changed.add(key);
   }

   /** Records a generation failure so the tile backs off exponentially instead of re-running the
    * source on every lookup. */
   private void fail(final long key) {
      final long[] state = this.failures.computeIfMissing(key, ignored -> new long[2]);
      final long consecutive = ++state[1];
      // Delay is 2000 ms << shift, capped at 120 s. Example: failure 1 gives 2 s, failure 2 gives
      // 8 s, failure 3 gives 32 s, and failure 4 onward gives 128 s, capped to 120 s.
      final int shift = (int)Math.min(6L, (consecutive - 1L) * 2L);
      state[0] = now() + Math.min(120_000L, 2_000L << shift);
      // Clearing forgets every backoff at once, so all those tiles become eligible again
      // immediately.
      if (this.failures.size() > 50_000) this.failures.clear();
   }

   private void loadSaved(final long key) {
      this.applySaved(this.requestSaved(key));
   }

   /** An in-flight saved-chunk supply: the requested positions plus their result. */
   private record SavedRead(long[] chunks, Supplier<@Nullable ChunkColumns[]> result) {
   }

   /** Starts reading saved chunks for a tile of level 0–2 without waiting, so the read overlaps the
    * tile's generation. Returns null when there is nothing to read. */
   private @Nullable SavedRead requestSaved(final long key) {
      final ChunkSupplier supplier = this.saved;
      final int level = LodTile.keyLevel(key);
      if (supplier == null || level > 2) return null;
      // The read area is the tile plus one sample step on each side, the same area applyRealArea()
      // covers. Example: level 0, tx=0 gives blocks -1..65, which is chunks -1..4 on each axis, 36
      // chunks in all.
      final int span = 64 << level;
      final int step = 1 << level;
      final int minX = LodTile.keyX(key) * span - step;
      final int minZ = LodTile.keyZ(key) * span - step;
      final int minChunkX = Math.floorDiv(minX, 16), minChunkZ = Math.floorDiv(minZ, 16);
      final int maxChunkX = Math.floorDiv(minX + span + step * 2, 16), maxChunkZ = Math.floorDiv(minZ + span + step * 2, 16);
      // Bound the absent set; forgetting entries only costs repeated reads.
      if (this.absent.size() > 400_000) this.absent.clear();
      final LongArrayList wanted = new LongArrayList();
      for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
         for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            final long chunk = ChunkPos.pack(chunkX, chunkZ);
            // Resident chunks and chunks known to be absent are not read again.
            if (!this.real.containsKey(chunk) && !this.absent.contains(chunk)) wanted.add(chunk);
         }
      }
      if (wanted.isEmpty() || this.closed) return null;
      final long[] chunks = wanted.toLongArray();
      // Only starts the read; applySaved() collects the result.
      return new SavedRead(chunks, supplier.request(chunks));
   }

   /** Collects a requested saved-chunk supply (or nothing if null) into the real overlay. Positions
    * that returned no data are remembered as absent so they are not requested again. */
   private void applySaved(final @Nullable SavedRead read) {
      if (read == null || this.closed) return;
      final long[] chunks = read.chunks();
      // The result array is indexed in step with chunks.
      final ChunkColumns[] loaded = read.result().get();
      final long now = now();
      for (int i = 0; i < chunks.length; i++) {
         if (this.closed) return;
         final long chunk = chunks[i];
         // A chunk ingested since the request is already newer, and it is not marked absent.
         if (this.real.containsKey(chunk)) continue;
         final ChunkColumns columns = loaded[i];
         if (columns == null) this.absent.add(chunk);
         else {
            // A chunk ingested meanwhile wins over the saved copy.
            this.real.setIfAbsent(chunk, columns);
            this.realUse.set(chunk, now);
         }
      }
   }

   /** Stores a real chunk and marks the tiles it overlaps as dirty for the next {@link #flushReal}. */
   public void ingest(final ChunkColumns columns) {
      if (this.closed) return;
      final long key = ChunkPos.pack(columns.chunkX, columns.chunkZ);
      // Unlike saved reads, an ingested chunk always replaces any copy already held.
      this.real.set(key, columns);
      this.realUse.set(key, now());
      for (int level = 0; level <= 7; level++) {
         final int tileSpan = 64 << level;
         final int chunkMinX = columns.chunkX * 16;
         final int chunkMinZ = columns.chunkZ * 16;
         final int step = 1 << level;
         // Include one sample step around the chunk; applyReal maps each coordinate into the tile.
         final int minTx = Math.floorDiv(chunkMinX - step, tileSpan), maxTx = Math.floorDiv(chunkMinX + 16 + step, tileSpan);
         final int minTz = Math.floorDiv(chunkMinZ - step, tileSpan), maxTz = Math.floorDiv(chunkMinZ + 16 + step, tileSpan);
         for (int tz = minTz; tz <= maxTz; tz++)
            for (int tx = minTx; tx <= maxTx; tx++) {
               final long k = LodTile.key(level, tx, tz);
               // Without a source, or at levels 0–2, every overlapping tile is dirtied; coarser
               // levels only when the tile is resident.
               if (this.source == null || level <= 2 || this.tiles.containsKey(k)) this.dirty.add(k);
            }
      }
   }

   public boolean hasDirty() {
      return !this.dirty.isEmpty();
   }

   /** Re-applies the real overlay to every dirty tile: resident tiles that change are republished and
    * saved to the cache, missing ones are only reported as changed. */
   public void flushReal() {
      if (this.closed || this.dirty.isEmpty()) return;
      final LongArrayList batch = new LongArrayList(); // ingest may add concurrently; consume explicitly.
      for (final Long key : this.dirty) batch.add(key);
      // Keys are removed one by one instead of clear(), so keys added by ingest() after the
      // snapshot survive until the next flush.
      for (int i = 0; i < batch.size(); i++) this.dirty.remove(batch.getLong(i));
      final List<LodTile> updated = new ArrayList<>();
      for (int i = 0; i < batch.size(); i++) {
         final long tile = batch.getLong(i);
         synchronized (this.writeLock) {
            final LodTile before = this.tiles.get(tile);
            if (before == null) {
               // Nothing resident to patch. The renderer is told so it can ask for the tile again.
               this.changed.add(tile);
            } else {
               final LodTile improved = this.applyRealArea(before);
               // applyRealArea() returns the same instance only when no resident chunk overlaps,
               // so any overlap republishes the tile and saves it again.
               if (improved != before) {
                  this.tiles.set(tile, improved);
                  // Gives the tile a use time without refreshing an existing one. evict() treats a
                  // missing time as idle forever.
                  this.lastUse.setIfAbsent(tile, now());
                  this.changed.add(tile);
                  updated.add(improved);
               }
            }
         }
      }
      // Cache writes happen outside the lock.
      if (this.cache != null) for (final LodTile tile : updated) this.cache.save(tile);
   }

   /** Splices overlapping real chunks into a tile coordinate by coordinate. */
   private LodTile applyRealArea(final LodTile tile) {
      if (this.real.isEmpty()) return tile;
      final int step = 1 << tile.level;
      final int minX = tile.originX() - step, minZ = tile.originZ() - step;
      final int maxX = tile.originX() + tile.blockSize() + step, maxZ = tile.originZ() + tile.blockSize() + step;
      final int minChunkX = Math.floorDiv(minX, 16), minChunkZ = Math.floorDiv(minZ, 16);
      final int maxChunkX = Math.floorDiv(maxX, 16), maxChunkZ = Math.floorDiv(maxZ, 16);
      // Computed as long so that wide tiles cannot overflow int.
      final long overlapping = (long) (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1);
      TileBuilder builder = null;
      long mask = tile.realMask;
      // Probes each chunk position, or scans every resident chunk, whichever touches fewer
      // entries.
      if (overlapping <= this.real.size()) {
         for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++)
            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
               final ChunkColumns chunk = this.real.get(ChunkPos.pack(chunkX, chunkZ));
               if (chunk == null) continue;
               // A builder is borrowed only once a chunk actually overlaps. Until then the
               // original tile is returned unchanged.
               if (builder == null) {
                  builder = TileBuilder.borrow();
                  builder.copyFrom(tile);
               }
               mask |= applyReal(builder, tile, chunk);
            }
      } else {
         // A wide tile can span far more chunk positions than there are resident chunks.
         for (final ChunkColumns chunk : this.real.values()) {
            if (chunk.chunkX < minChunkX || chunk.chunkX > maxChunkX || chunk.chunkZ < minChunkZ || chunk.chunkZ > maxChunkZ) continue;
            if (builder == null) {
               builder = TileBuilder.borrow();
               builder.copyFrom(tile);
            }
            mask |= applyReal(builder, tile, chunk);
         }
      }
      // New real cells are ORed onto the tile's existing mask, and the complete flag is carried
      // over.
      return builder == null ? tile : builder.build(tile.level, tile.tx, tile.tz, mask, tile.complete);
   }

   private static long applyReal(final TileBuilder builder, final LodTile tile, final ChunkColumns chunk) {
      final int step = 1 << tile.level;
      final int tileX = tile.originX(), tileZ = tile.originZ();
      final int chunkX = chunk.chunkX * 16, chunkZ = chunk.chunkZ * 16;
      // Samples of this tile that fall inside the chunk, including the border ring (-1..64).
      final int firstSampleX = Math.max(-1, Math.floorDiv(chunkX - tileX + step - 1, step));
      final int firstSampleZ = Math.max(-1, Math.floorDiv(chunkZ - tileZ + step - 1, step));
      final int lastSampleX = Math.min(64, Math.floorDiv(chunkX + 15 - tileX, step));
      final int lastSampleZ = Math.min(64, Math.floorDiv(chunkZ + 15 - tileZ, step));
      long mask = 0L;
      for (int sampleZ = firstSampleZ; sampleZ <= lastSampleZ; sampleZ++)
         for (int sampleX = firstSampleX; sampleX <= lastSampleX; sampleX++) {
            // Chunk-local coordinates, always 0..15.
            final int localX = tileX + sampleX * step - chunkX, localZ = tileZ + sampleZ * step - chunkZ;
            builder.set(sampleX, sampleZ, chunk.spans, chunk.first(localX, localZ), chunk.count(localX, localZ));
            // Border samples count toward the nearest edge cell of the 8x8 real mask.
            final int ownedX = Math.max(0, Math.min(63, sampleX));
            final int ownedZ = Math.max(0, Math.min(63, sampleZ));
            // Cell = (sampleZ/8)*8 + sampleX/8. Example: sample (20, 45) sets bit 5*8+2 = 42.
            mask |= 1L << (ownedZ * 8 / 64) * 8 + ownedX * 8 / 64;
         }
      return mask;
   }

   /** Drops stale/oversized land tiles and trims idle real-chunk memory. */
   public void evict(final long frame) {
      final long now = now();
      // Let the source trim its memory once generation has been quiet for a while.
      if (this.source != null && !this.trimmed && this.pending.isEmpty() && now - this.lastGenerated > TRIM_MILLIS) {
         this.trimmed = true;
         this.source.trim();
      }
      // Evaluated once before any drops. Being crowded only lowers the idle limit and does not
      // guarantee the count falls under MAX_TILES.
      final boolean crowded = this.tiles.size() > MAX_TILES;
      final LongArrayList drop = new LongArrayList();
      for (final Long key : this.tiles.keySet()) {
         final Long last = this.lastUse.get(key);
         // A tile with no recorded use counts as idle forever.
         final long idle = last == null ? Long.MAX_VALUE : now - last;
         if (idle > IDLE_MILLIS || crowded && idle > CROWDED_IDLE_MILLIS) drop.add(key);
      }
      for (int i = 0; i < drop.size(); i++) {
         final long key = drop.getLong(i);
         // Tiles still being generated or awaiting a retry are kept.
         if (!this.pending.contains(key) && !this.incomplete.containsKey(key)) {
            this.tiles.remove(key);
            this.previews.remove(key);
         }
      }
      // Bound the usage map itself: entries linger after a tile is dropped, but under endless roaming
      // they would otherwise accumulate without limit. Drop entries that are no longer resident and
      // have not been used for a full retry window.
      if (this.lastUse.size() > this.tiles.size() + 4_096) {
         this.lastUse.entrySet().removeIf(e -> now - e.getValue() > RETRY_WINDOW_MILLIS
            && !this.tiles.containsKey(e.getKey()) && !this.pending.contains(e.getKey()) && !this.incomplete.containsKey(e.getKey()));
      }
      // Keep the real-chunk overlay from dominating memory: drop its least-recently-seen surplus.
      if (this.real.size() > MAX_REAL_CHUNKS) {
         // A snapshot of use times. The n guard stops the copy if realUse grows during iteration.
         final long[] uses = new long[this.realUse.size()];
         int n = 0;
         for (final long value : this.realUse.values()) {
            if (n == uses.length) break;
            uses[n++] = value;
         }
         Arrays.sort(uses, 0, n);
         // Trims down to 3/4 of the cap (6,000) rather than to 8,000, so eviction does not run
         // again on the next frame. Example: 8,500 chunks gives an excess of 2,500.
         final int excess = this.real.size() - MAX_REAL_CHUNKS * 3 / 4;
         if (excess > 0 && n > 0) {
            // Every entry at or below the cutoff goes, so equal timestamps can remove more than
            // the excess.
            final long cutoff = uses[Math.min(n - 1, excess - 1)];
            this.realUse.entrySet().removeIf(e -> {
               if (e.getValue() > cutoff) return false;
               this.real.remove(e.getKey());
               return true;
            });
         }
      }
   }

   /** Stops the source, drops all state and closes the cache. */
   public void close() {
      this.closed = true; // aborts in-flight workers
      if (this.source != null) this.source.close();
      this.tiles.clear();
      this.real.clear();
      this.realUse.clear();
      this.dirty.clear();
      this.pending.clear();
      this.changed.clear();
      this.incomplete.clear();
      this.failures.clear();
      this.retryUse.clear();
      if (this.cache != null) this.cache.close();
   }
}
