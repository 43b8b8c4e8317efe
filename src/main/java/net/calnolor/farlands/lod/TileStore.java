/*
 * Keeps LOD tiles in packed .prtr region files under a folder named after a hash of the format and
 * a cache fingerprint, and shares one instance per folder through reference-counted acquire and
 * release. Callers queue tile snapshots with save into a pending map plus a FIFO of keys under
 * queueLock. A single writer thread opens the folder (waiting for any predecessor, taking the file
 * lock and checking cache.meta), then repeatedly takes a settled key, encodes and appends it, and
 * settles the queue in finish. Reads in load and contains check the queue first, then TileRegion
 * slots, and decode with pooled Inflaters. The writer retires once no references remain or the
 * process shuts down; terminate parks the store in ENDING until its files are closed, so a reopen
 * of the same folder waits for it.
 */
package net.calnolor.farlands.lod;

import java.io.EOFException;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

import net.calnolor.farlands.Farlands;

import org.jspecify.annotations.Nullable;

/**
 * The on-disk tile cache behind {@link TileCache}: packed {@code .prtr} tile files with an in-memory
 * index, a dedicated writer thread and concurrent reads.
 *
 * <p>Instances are shared process-wide: {@link #acquire} returns the one writer for a cache
 * fingerprint, {@link #release} drops a reference. The FORMAT number is part of the folder name,
 * so caches of different formats can never touch the same files.
 */
final class TileStore {

    /** On-disk format. Mixed into the folder name: caches of different formats never collide. */
    static final int FORMAT = 8;

    /** Name of the fingerprint marker file. */
    private static final String META = "cache.meta";

    /**
     * Lock file held by the writer for the store's whole life; deleteDataDir takes the same lock
     * before removing another folder, so a folder held by any process is left alone.
     */
    private static final String LOCK = "cache.lock";

    /** Once this many distinct tiles wait for the writer, provisional tiles start being dropped. */
    private static final int QUEUE_SOFT = 384;

    /** Hard cap of the write queue; beyond it even complete tiles are dropped. */
    private static final int QUEUE_HARD = 1_536;

    /** Maximum time save() blocks on a full write queue. */
    private static final long BLOCK_NANOS = 25_000_000L;

    /** Wait this long after the newest queued revision before encoding it; bursts coalesce. */
    private static final long COALESCE_NANOS = 400_000_000L;

    /**
     * How long the writer waits on an empty queue before next() reports IDLE, so trimming runs
     * about once a second while quiet.
     */
    private static final long IDLE_NANOS = 1_000_000_000L;

    /**
     * Once no job has been written for this long, idle rounds close every region untouched for
     * this long instead of only trimming.
     */
    private static final long IDLE_CLOSE_NANOS = 20_000_000_000L;

    /**
     * After a failed compaction, the region is not compacted again for this long.
     */
    private static final long COMPACT_RETRY_NANOS = 60_000_000_000L;

    /**
     * Readers wait at most this long for the writer to finish init; after that, load and contains
     * report a miss.
     */
    private static final long READY_WAIT_MILLIS = 1_000L;

    /**
     * Total time lock() keeps retrying the folder lock, every 50 ms, before disabling the store.
     */
    private static final long LOCK_WAIT_NANOS = 3_000_000_000L;

    /**
     * One deadline shared by all stores in shutdownAll, not a wait per store.
     */
    private static final long SHUTDOWN_WAIT_NANOS = 3_000_000_000L;

    /**
     * Delay before cleanup begins its directory scan.
     */
    private static final long CLEANUP_DELAY_MILLIS = 3_000L;

    /**
     * Minimum spacing between two logged warnings.
     */
    private static final long WARN_INTERVAL_NANOS = 30_000_000_000L;

    /**
     * trimFiles does nothing until more channels than this are open.
     */
    private static final int MAX_OPEN_FILES = 48;

    /**
     * Level trimFiles closes down to: with 49 open it tries to reach 32, not just 48.
     */
    private static final int KEEP_OPEN_FILES = 32;

    /**
     * Upper bound of idle Inflaters kept for reuse; extra ones are ended.
     */
    private static final int MAX_POOLED_INFLATERS = 8;

    /**
     * A cache.meta larger than this is not read and counts as a mismatch.
     */
    private static final int MAX_META_BYTES = 1 << 20;

    /** Cache folder names are {@code v<format>-<16 hex>}; folders of other fingerprints can be deleted. */
    private static final Pattern DATA_DIR = Pattern.compile("v\\d+-[0-9a-f]{16}");

    /**
     * Per-level folder names of an older layout; cleanup deletes their tile files.
     */
    private static final Pattern OLD_LEVEL_DIR = Pattern.compile("L\\d+");

    /**
     * Live store per absolute cache folder. Its monitor also guards ENDING, every store's refs and
     * hookInstalled.
     */
    private static final Map<Path, TileStore> OPEN = new HashMap<>();

    /**
     * Stores that stopped taking work but may still hold file handles; a new store for the same
     * folder takes one as predecessor and waits for it.
     */
    private static final Map<Path, TileStore> ENDING = new HashMap<>();

    /**
     * Earliest time the next warning may be logged; it starts at class load, so the first warning
     * is logged at once.
     */
    private static final AtomicLong NEXT_WARN = new AtomicLong(System.nanoTime());

    /**
     * Warnings skipped since the last logged one.
     */
    private static final AtomicLong SUPPRESSED = new AtomicLong();

    /**
     * Set only by the shutdown hook; makes every writer retire whatever its refs, skip coalescing
     * and skip compaction.
     */
    private static volatile boolean shutdown;

    /**
     * Guarded by OPEN; ensures the shutdown hook is registered once per process.
     */
    private static boolean hookInstalled;

    /** Queue entry carrying a point-in-time snapshot of the tile to write. */
    private static final class Entry {
        /**
         * Replaced in place by save when a newer or more complete revision arrives; finish detects
         * the change by identity.
         */
        LodTile tile;
        /**
         * Queueing time, reset when finish re-queues a newer revision; the writer waits
         * COALESCE_NANOS past it unless urgent.
         */
        long since;

        Entry(LodTile tile, long since) {
            this.tile = tile;
            this.since = since;
        }
    }

    /** Copy of a queue entry handed to the writer thread; finish() compares the tile by identity. */
    private record Job(long key, @Nullable LodTile tile) {}

    /**
     * Sentinel next() returns after a quiet second; run compares it by identity, and write never
     * sees it.
     */
    private static final Job IDLE = new Job(0L, null);

    // -- dependencies and worker --

    final Path root;

    /**
     * Absolute folder for this fingerprint and the key of this store in OPEN and ENDING.
     */
    final Path dir;

    /**
     * Written, escaped, into cache.meta by metaBytes.
     */
    private final String fingerprint;

    /**
     * Earlier store for the same folder that may still be closing its files; init waits for it
     * before taking the lock.
     */
    private final @Nullable TileStore predecessor;

    /**
     * The only thread that writes region files, compacts, trims channels and runs terminate.
     */
    private final Thread writer;

    /**
     * Counted down once init has finished or failed; readers block on it in awaitReady.
     */
    private final CountDownLatch ready = new CountDownLatch(1);

    /**
     * Counted down as the last step of terminate.
     */
    private final CountDownLatch terminated = new CountDownLatch(1);

    // -- write queue; a key is busy while its job runs --

    private final ReentrantLock queueLock = new ReentrantLock();
    /**
     * Signalled when work arrives or must be re-checked; the writer waits on it.
     */
    private final Condition queued = queueLock.newCondition();
    /**
     * Signalled when queue room may have freed; save waits on it while backpressuring complete
     * tiles.
     */
    private final Condition space = queueLock.newCondition();
    /**
     * Signalled when the queue empties; flush waits on it.
     */
    private final Condition idle = queueLock.newCondition();
    /**
     * Newest snapshot per tile key; one entry per key, so repeated saves of a tile collapse into
     * one write.
     */
    private final HashMap<Long, Entry> pending = new HashMap<>();
    /**
     * Keys in queueing order; the writer only takes the head, so a young head delays later keys
     * until it settles.
     */
    private final ArrayDeque<Long> order = new ArrayDeque<>();
    /**
     * True while a job runs; busyKey is the key being written, kept in pending and order until
     * finish.
     */
    private boolean busy;
    private long busyKey;
    /**
     * Number of threads inside flush; while nonzero, urgent() skips the coalescing wait.
     */
    private int flushWaiters;
    /**
     * Set by release at zero refs and cleared by acquire; read without queueLock by urgent and
     * write.
     */
    private volatile boolean draining;
    /**
     * Set when init fails or the folder lock cannot be taken; save then ignores tiles and readers
     * get misses.
     */
    private volatile boolean disabled;
    /**
     * Set when the writer stops taking jobs, either by next() or by terminate; save returns from
     * then on.
     */
    private volatile boolean finished;
    /**
     * Set in terminate before file handles close; returned Inflaters are ended instead of pooled
     * from then on.
     */
    private volatile boolean shut;

    /** On-disk region files found at startup. */
    private volatile Set<String> files = Set.of();

    // -- shared state --

    private final ConcurrentHashMap<Long, TileRegion> regions = new ConcurrentHashMap<>();
    /**
     * Count of open region channels, kept by fileOpened and fileClosed; trimFiles compares it with
     * the limits.
     */
    private final AtomicInteger openFiles = new AtomicInteger();
    private final ConcurrentLinkedQueue<Inflater> inflaters = new ConcurrentLinkedQueue<>();
    /**
     * Number of Inflaters parked in the pool, checked against MAX_POOLED_INFLATERS.
     */
    private final AtomicInteger pooled = new AtomicInteger();

    // -- statistics --

    private final AtomicLong written = new AtomicLong();
    /**
     * Counters reported by stats; each is atomic alone, so a snapshot may mix moments.
     */
    private final AtomicLong dropped = new AtomicLong();
    private final AtomicLong corrupted = new AtomicLong();
    private final AtomicLong compactions = new AtomicLong();
    private final AtomicLong failures = new AtomicLong();

    /**
     * Reference count, guarded by OPEN; 0 after the last release.
     */
    private int refs;

    /**
     * Channel and lock held from lock() until terminate releases and closes them.
     */
    private @Nullable FileChannel lockChannel;
    private @Nullable FileLock fileLock;

    /**
     * The writer is created but not started; acquire starts it after publishing the store in OPEN.
     */
    private TileStore(Path root, Path dir, String fingerprint, @Nullable TileStore predecessor) {
        this.root = root;
        this.dir = dir;
        this.fingerprint = fingerprint;
        this.predecessor = predecessor;
        this.writer = new Thread(this::run, "Farlands Cache Writer");
        this.writer.setDaemon(true);
        // Low priority and daemon, so tile writing yields to other threads and never keeps the JVM
        // alive.
        this.writer.setPriority(2);
    }

    /** Acquires the shared store for {@code fingerprint} under {@code root}, starting its writer. */
    static TileStore acquire(Path root, String fingerprint) {
        // Normalizing makes different spellings of one folder map to the same OPEN key.
        Path rootAbs = root.toAbsolutePath().normalize();
        Path dir = rootAbs.resolve(dirName(fingerprint));
        synchronized (OPEN) {
            // Registered once, lazily, on first acquire; a refused registration is ignored and
            // stores then only end through release.
            if (!hookInstalled) {
                hookInstalled = true;
                try {
                    Runtime.getRuntime().addShutdownHook(new Thread(TileStore::shutdownAll, "Farlands Cache Shutdown"));
                } catch (IllegalStateException | SecurityException ignored) {
                    // shutdown in progress, or hooks forbidden
                }
            }
            TileStore store = OPEN.get(dir);
            // A finished store is replaced, not revived; it becomes the predecessor so the new
            // writer waits for its files to close. Otherwise an ENDING entry, if any, plays that
            // role.
            if (store == null || store.finished) {
                store = new TileStore(rootAbs, dir, fingerprint, store != null ? store : ENDING.get(dir));
                store.refs = 1;
                OPEN.put(dir, store);
                store.writer.start();
            } else {
                store.refs++;
                // Cancels a wind-down begun by release; next() sets finished under the same OPEN
                // monitor, so a store that already retired never reaches this branch.
                store.draining = false;
            }
            return store;
        }
    }

    /**
     * Hashes FORMAT, a newline and the fingerprint with 64-bit FNV-1a, so a change in either gives
     * a different folder.
     */
    static String dirName(String fingerprint) {
        // FNV-1a over format, newline and fingerprint
        long hash = 0xcbf29ce484222325L;
        for (byte b : (FORMAT + "\n" + fingerprint).getBytes(StandardCharsets.UTF_8)) {
            hash = (hash ^ (b & 0xff)) * 0x100000001b3L;
        }
        // Long.toHexString is unsigned without leading zeros; a 13-digit result gets three zeros,
        // giving v8- plus 16 hex digits as DATA_DIR expects.
        String hex = Long.toHexString(hash);
        return "v" + FORMAT + "-" + "0".repeat(16 - hex.length()) + hex;
    }

    /** Drops one reference, asking the writer to flush and wind down if it hits zero. */
    boolean release() {
        synchronized (OPEN) {
            // Extra releases at refs 0 are ignored; only the call taking refs from 1 to 0 returns
            // true and starts draining.
            if (refs <= 0 || --refs > 0) {
                return false;
            }
            draining = true;
        }
        // Signalled after leaving the OPEN monitor: next() takes OPEN while holding queueLock, so
        // taking queueLock inside OPEN here would invert that order.
        wake();
        return true;
    }

    /**
     * Wakes the writer and any save blocked on space, so both re-check draining and shutdown.
     */
    private void wake() {
        queueLock.lock();
        try {
            queued.signalAll();
            space.signalAll();
        } finally {
            queueLock.unlock();
        }
    }

    /**
     * Returns true once terminate has completed; false on timeout or interrupt, with the interrupt
     * flag restored.
     */
    boolean awaitTerminated(long millis) {
        try {
            return terminated.await(millis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Blocks until the writer finished opening the store. */
    private boolean awaitReady() {
        // After the first successful wait the count stays 0, so later calls skip the latch
        // entirely.
        if (ready.getCount() > 0) {
            try {
                if (!ready.await(READY_WAIT_MILLIS, TimeUnit.MILLISECONDS)) {
                    return false;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // Even after init, a store that is disabled or shut reports not ready.
        return !disabled && !shut;
    }

    /**
     * Matches against the region files init registered; the set is empty before init and after a
     * fingerprint mismatch.
     */
    boolean knownFile(String fileName) {
        return files.contains(fileName);
    }

    boolean isShut() {
        return shut;
    }

    void fileOpened() {
        openFiles.incrementAndGet();
    }

    void fileClosed() {
        openFiles.decrementAndGet();
    }

    /**
     * One TileRegion per region key, created on first use; concurrent callers get the same
     * instance.
     */
    private TileRegion region(long key) {
        return regions.computeIfAbsent(TileRegion.regionKey(key), regionKey -> new TileRegion(this, regionKey));
    }

    // -- write path --

    /**
     * Queues one point-in-time tile snapshot for eventual writing.
     *
     * <p>Provisional data is droppable; complete data is backpressured briefly, while the queue
     * stays bounded (QUEUE_HARD).
     */
    void save(LodTile tile) {
        // Unlocked fast path; finished is checked again inside the loop under queueLock.
        if (finished || disabled) {
            return;
        }
        long key = tile.key();
        queueLock.lock();
        try {
            // Total wait allowed across all passes of the loop, not per wait.
            long blockBudget = BLOCK_NANOS;
            for (;;) {
                if (finished) {
                    return;
                }
                // An existing entry keeps its place in order and its since time; a provisional
                // tile arriving over a complete one is discarded without counting as dropped.
                Entry entry = pending.get(key);
                if (entry != null) {
                    // a newer revision replaces the queued one, but provisional data never replaces complete data
                    if (tile.complete || !entry.tile.complete) {
                        // new point snapshot; a busy job detects this at commit time
                        // and keeps its revision queued instead of removing the entry
                        entry.tile = tile;
                    }
                    return;
                }
                // Below the soft limit any new key is accepted at once.
                if (pending.size() < QUEUE_SOFT) {
                    break;
                }
                // Evicting one provisional entry may bring the queue under the limit, so the check
                // repeats: at 384 pending with one provisional, that one goes and the new tile
                // enters as the 384th.
                if (dropOldestProvisional()) {
                    continue;
                }
                // With nothing provisional to evict, a provisional newcomer is the one dropped.
                if (!tile.complete) {
                    dropped.incrementAndGet();
                    return;
                }
                // Budget spent: a complete tile is still inserted past the soft limit as long as
                // the hard cap allows.
                if (blockBudget <= 0L) {
                    break;
                }
                // awaitNanos returns the time left; finish, next and wake signal space.
                try {
                    blockBudget = space.awaitNanos(blockBudget);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    blockBudget = 0L;
                }
            }
            // Room between 384 and 1536 exists only for complete tiles that waited out their
            // budget.
            if (pending.size() < QUEUE_HARD) {
                pending.put(key, new Entry(tile, System.nanoTime()));
                order.addLast(key);
                queued.signal();
            } else {
                dropped.incrementAndGet();
                warn("write queue overflow, tile " + describe(key) + " was not cached", null);
            }
        } finally {
            queueLock.unlock();
        }
    }

    /** Frees queue headroom by dropping the oldest provisional tile; the caller holds queueLock. */
    private boolean dropOldestProvisional() {
        // Scans oldest first; the key being written is skipped because its job is already under
        // way.
        for (var it = order.iterator(); it.hasNext(); ) {
            long key = it.next();
            if (busy && key == busyKey) {
                continue;
            }
            Entry entry = pending.get(key);
            if (entry != null && !entry.tile.complete) {
                it.remove();
                pending.remove(key);
                dropped.incrementAndGet();
                return true;
            }
        }
        return false;
    }

    // -- read path --

    /**
     * Synchronously loads one tile, preferring a queued revision where it is not outdone by disk.
     *
     * @return a decoded tile or {@code null} when unknown, corrupted or the store is shut
     */
    @Nullable LodTile load(long key) {
        if (!awaitReady()) {
            return null;
        }
        // The queued revision is read before disk, under queueLock only briefly.
        LodTile queuedTile = queuedTile(key);
        TileRegion region = region(key);
        // Slot metadata has to be loaded before slot lookup.
        region.ensureLoaded();
        int slot = TileRegion.slotIndex(key);
        if (queuedTile != null) {
            TileRegion.Slot diskSlot = region.slot(slot);
            // A queued provisional tile wins over an empty or provisional disk slot but not over a
            // complete one, which is then read from disk.
            if (queuedTile.complete || diskSlot == null || !diskSlot.complete()) {
                // complete data always beats disk; provisional data never masks final data
                return queuedTile;
            }
        }
        TileRegion.Blob blob;
        try {
            blob = region.read(slot);
        } catch (IOException e) {
            // A truncated record counts as corruption; other I/O errors count as failures.
            if (e instanceof EOFException) {
                corrupt("record cut off at tile " + describe(key), region.path);
            } else {
                failures.incrementAndGet();
                warn("could not read " + region.path + ": " + e, null);
            }
            return null;
        }
        // A null blob means the slot holds no record.
        if (blob == null) {
            return null;
        }
        // Inflaters come from the pool and go back in finally, whatever the decode outcome.
        Inflater inflater = borrowInflater();
        try {
            return TileCodec.decode(key, blob.data(), blob.slot().crc(), inflater);
        } catch (TileCodec.Corrupt ex) {
            // rotten records count as missing
            region.invalidate(slot, blob.slot());
            corrupt(ex.getMessage() + " at tile " + describe(key), region.path);
            return null;
        } finally {
            returnInflater(inflater);
        }
    }

    /** Whether the cache holds this tile; no decompression involved. */
    boolean contains(long key, boolean completeOnly) {
        // Same queue-then-disk order as load, without reading or inflating data.
        if (!awaitReady()) {
            return false;
        }
        LodTile queuedTile = queuedTile(key);
        if (queuedTile != null && (queuedTile.complete || !completeOnly)) {
            return true;
        }
        TileRegion region = region(key);
        region.ensureLoaded();
        TileRegion.Slot slot = region.slot(TileRegion.slotIndex(key));
        // Only slot metadata is consulted, so a record that would fail decoding still counts until
        // a load invalidates it.
        return slot != null && (slot.complete() || !completeOnly);
    }

    /**
     * Snapshot of the pending revision for a key, or null when none is queued.
     */
    private @Nullable LodTile queuedTile(long key) {
        queueLock.lock();
        try {
            Entry entry = pending.get(key);
            return entry == null ? null : entry.tile;
        } finally {
            queueLock.unlock();
        }
    }

    /** Waits until every queued write hit the disk (or the deadline passes). */
    boolean flush(long timeoutMillis) {
        queueLock.lock();
        try {
            // Raising flushWaiters makes urgent() true, and the signal pulls the writer out of its
            // coalescing wait.
            flushWaiters++;
            queued.signalAll();
            long remaining = TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
            // Stops waiting on an empty idle queue, on a finished store, or when time runs out.
            while ((!order.isEmpty() || busy) && !finished && remaining > 0L) {
                try {
                    remaining = idle.awaitNanos(remaining);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // True only when nothing is queued or being written at return time.
            return order.isEmpty() && !busy;
        } finally {
            // Decremented in finally so an interrupted flush does not keep the writer in urgent
            // mode.
            flushWaiters--;
            queueLock.unlock();
        }
    }

    /**
     * Queue size is read under queueLock; the remaining numbers are read one by one without it.
     */
    TileCache.Stats stats() {
        int queuedCount;
        queueLock.lock();
        try {
            queuedCount = pending.size();
        } finally {
            queueLock.unlock();
        }
        return new TileCache.Stats(queuedCount, written.get(), dropped.get(), corrupted.get(),
                compactions.get(), failures.get(), openFiles.get(), regions.size(), disabled);
    }

    /**
     * Reuses a pooled Inflater when one is available, otherwise creates a fresh one.
     */
    private Inflater borrowInflater() {
        Inflater inflater = inflaters.poll();
        if (inflater != null) {
            pooled.decrementAndGet();
            return inflater;
        }
        return new Inflater();
    }

    private void returnInflater(Inflater inflater) {
        // The counter is raised first to reserve a pool place: with 8 pooled, the ninth return
        // sees 9, lowers it again and ends the Inflater. After shutdown the count no longer
        // matters.
        if (shut || pooled.incrementAndGet() > MAX_POOLED_INFLATERS) {
            if (!shut) {
                pooled.decrementAndGet();
            }
            inflater.end();
            return;
        }
        inflaters.offer(inflater);
        // shutdown may have swept the queue just before this offer landed: sweep again
        if (shut) {
            endInflaters();
        }
    }

    /**
     * Ends every pooled Inflater; called by terminate and by a return racing with it.
     */
    private void endInflaters() {
        Inflater inflater;
        while ((inflater = inflaters.poll()) != null) {
            inflater.end();
        }
    }

    /**
     * Counts a rotten record and logs it through the rate limiter.
     */
    void corrupt(String reason, Path file) {
        corrupted.incrementAndGet();
        warn(reason + " in " + file + ", treated as missing", null);
    }

    // -- writer thread lifecycle --

    private void run() {
        // Stays null when the store is disabled; queued jobs are then only settled, never written.
        TileCodec codec = null;
        try {
            try {
                // Runs on the writer thread so acquire never blocks on disk or on a predecessor.
                init();
            } catch (IOException | RuntimeException e) {
                disabled = true;
                warn("cache disabled for " + dir + ": " + e, null);
            } finally {
                // Released even on failure, so readers stop waiting and see disabled.
                ready.countDown();
            }
            if (!disabled) {
                codec = new TileCodec();
                startCleanup();
            }
            // Time of the last settled job, measured for the idle close.
            long lastWork = System.nanoTime();
            for (;;) {
                Job job = next();
                if (job == null) {
                    return;
                }
                // An IDLE round writes nothing but still reaches the file upkeep below.
                if (job != IDLE) {
                    if (codec != null) {
                        // finish runs even without a codec so the queue empties and flush waiters
                        // are released.
                        write(codec, job);
                    }
                    finish(job);
                    lastWork = System.nanoTime();
                }
                if (codec != null) {
                    // Twenty seconds after the last job, a quiet round closes idle regions; every
                    // other round only trims above the file limit.
                    if (job == IDLE && System.nanoTime() - lastWork > IDLE_CLOSE_NANOS) {
                        closeIdleFiles();
                    } else {
                        trimFiles();
                    }
                }
            }
        } catch (Throwable t) {
            // Any error ends the loop; terminate in finally still closes files and releases
            // waiters.
            warn("cache writer stopped unexpectedly: " + t, t);
        } finally {
            terminate(codec);
        }
    }

    /** Next settled job; {@link #IDLE} on quiet seconds; {@code null} once shut down. */
    private @Nullable Job next() {
        // queueLock is held throughout; awaitNanos releases it while waiting.
        queueLock.lock();
        try {
            for (;;) {
                if (!order.isEmpty()) {
                    long key = order.peekFirst();
                    Entry entry = pending.get(key);
                    if (entry == null) {
                        order.pollFirst(); // stale queue entry
                        continue;
                    }
                    // Example: queued at t, now t+100 ms, so the head waits another 300 ms unless
                    // urgent.
                    long wait = entry.since + COALESCE_NANOS - System.nanoTime();
                    // The chosen key stays in pending and order while busy; finish removes or
                    // re-queues it.
                    if (wait <= 0L || urgent()) {
                        busy = true;
                        busyKey = key;
                        return new Job(key, entry.tile);
                    }
                    try {
                        // A signal for a newer key or an urgent state ends the wait early; the
                        // head is then re-evaluated.
                        queued.awaitNanos(wait);
                    } catch (InterruptedException ignored) {
                        // woken: re-evaluate the queue head
                    }
                    continue;
                }
                // An empty queue releases flush waiters and blocked savers.
                idle.signalAll();
                space.signalAll();
                // Retiring happens only when the queue is empty, so a draining store writes
                // everything first.
                if (draining || shutdown) {
                    // retire only with no references left; acquire runs under the same OPEN lock
                    synchronized (OPEN) {
                        // The reference check and removal from OPEN happen under the monitor
                        // acquire uses, so acquire either revives the store first or finds it
                        // finished.
                        if (refs <= 0 || shutdown) {
                            finished = true;
                            OPEN.remove(dir, this);
                            ENDING.put(dir, this);
                            return null;
                        }
                    }
                }
                try {
                    // IDLE only after a full quiet second with still nothing queued; an early
                    // wakeup loops back instead.
                    if (queued.awaitNanos(IDLE_NANOS) <= 0L && order.isEmpty()) {
                        return IDLE;
                    }
                } catch (InterruptedException ignored) {
                    // re-check the queue
                }
            }
        } finally {
            queueLock.unlock();
        }
    }

    /** Draining, shutdown, flush waiters or a half-full queue cut the coalescing wait short. */
    private boolean urgent() {
        // Half the soft limit is 192 pending keys.
        return draining || shutdown || flushWaiters > 0 || pending.size() >= QUEUE_SOFT / 2;
    }

    /**
     * Settles a job: removes its key from order, then removes the entry or re-queues a newer
     * revision.
     */
    private void finish(Job job) {
        queueLock.lock();
        try {
            busy = false;
            // The written key is normally the head; the linear remove covers the other cases.
            Long head = order.peekFirst();
            if (head != null && head.longValue() == job.key()) {
                order.pollFirst();
            } else {
                order.remove(job.key());
            }
            Entry queuedEntry = pending.get(job.key());
            if (queuedEntry != null) {
                // Same snapshot object: nothing newer arrived during the write, so the entry is
                // done.
                if (queuedEntry.tile == job.tile()) {
                    pending.remove(job.key());
                } else {
                    // A newer revision arrived during the write; it goes to the back with a fresh
                    // since.
                    queuedEntry.since = System.nanoTime(); // newer revision: its own quiescence round
                    order.addLast(job.key());
                }
            }
            // Room may have freed even when the entry was re-queued, so blocked savers re-check.
            space.signalAll();
            if (order.isEmpty()) {
                idle.signalAll();
            }
        } finally {
            queueLock.unlock();
        }
    }

    /**
     * Writes one snapshot; every failure is counted and logged, never thrown, so the writer keeps
     * running.
     */
    private void write(TileCodec codec, Job job) {
        long key = job.key();
        LodTile tile = job.tile();
        // Only the IDLE sentinel has no tile, and run never passes it here.
        if (tile == null) {
            return;
        }
        try {
            TileRegion region = region(key);
            region.ensureLoaded();
            int slot = TileRegion.slotIndex(key);
            TileRegion.Slot oldSlot = region.slot(slot);
            // Checked again against disk because a complete record may have been appended after
            // this provisional tile was queued.
            if (!tile.complete && oldSlot != null && oldSlot.complete()) {
                return; // complete data is never overwritten by a provisional tile
            }
            // encode returns an error text or null; on success the blob, length and crc are read
            // from the codec.
            String error = codec.encode(tile);
            if (error != null) {
                failures.incrementAndGet();
                warn("tile " + describe(key) + " was not cached: " + error, null);
                return;
            }
            // Records are appended; compaction later reclaims the space of replaced records.
            region.append(slot, codec.blob(), codec.blobLength(), codec.blobCrc(), tile.complete);
            written.incrementAndGet();
            // Compaction is skipped while winding down and before compactAfter; the subtraction
            // keeps the time comparison correct across nanoTime wraparound.
            if (!draining && !shutdown && region.needsCompaction() && System.nanoTime() - region.compactAfter >= 0L) {
                try {
                    region.compact();
                    compactions.incrementAndGet();
                } catch (IOException e) {
                    // Postpones the next attempt for this region by a minute.
                    region.compactAfter = System.nanoTime() + COMPACT_RETRY_NANOS;
                    warn("could not compact " + region.path + ": " + e, null);
                }
            }
        } catch (IOException | RuntimeException e) {
            failures.incrementAndGet();
            warn("could not write tile " + describe(key) + ": " + e, null);
        }
    }

    /** Closes the least recently used regions until the open file count drops to KEEP_OPEN_FILES. */
    private void trimFiles() {
        // Below the limit nothing is closed, so this costs one atomic read per round.
        if (openFiles.get() <= MAX_OPEN_FILES) {
            return;
        }
        List<TileRegion> open = new ArrayList<>();
        for (TileRegion region : regions.values()) {
            if (region.isOpen()) {
                open.add(region);
            }
        }
        // Least recently used first, by the region's lastUse time.
        open.sort((a, b) -> Long.compare(a.lastUse, b.lastUse));
        for (TileRegion region : open) {
            if (openFiles.get() <= KEEP_OPEN_FILES) {
                return;
            }
            // tryClose may keep a channel open; the loop then moves to the next region.
            region.tryClose();
        }
    }

    /** Releases the channels of all long-untouched regions. */
    private void closeIdleFiles() {
        // Closes every open region untouched for longer than IDLE_CLOSE_NANOS.
        long now = System.nanoTime();
        for (TileRegion region : regions.values()) {
            if (region.isOpen() && now - region.lastUse > IDLE_CLOSE_NANOS) {
                region.tryClose();
            }
        }
    }

    // -- filesystem: locks, fingerprint, on-disk inventory --

    private void init() throws IOException {
        // Waits up to 10 s for an earlier store of this folder to release its files; after that it
        // carries on and lock() arbitrates.
        TileStore pred = predecessor;
        if (pred != null && !pred.awaitTerminated(10_000L)) {
            warn("previous cache writer for " + dir + " is still busy", null);
        }
        Files.createDirectories(dir);
        // On lock failure the store is already disabled and files stays empty.
        if (!lock()) {
            return;
        }
        Path meta = dir.resolve(META);
        byte[] expected = metaBytes();
        // A missing meta file leaves matches false, which treats the folder as new.
        boolean matches = false;
        try {
            matches = Files.size(meta) <= MAX_META_BYTES && Arrays.equals(Files.readAllBytes(meta), expected);
        } catch (NoSuchFileException e) {
            // first use of this folder
        }
        Set<String> regionFiles = new HashSet<>();
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(dir)) {
            for (Path entry : entries) {
                String name = entry.getFileName().toString();
                if (name.endsWith(".compact") || name.endsWith(".tmp")) {
                    deleteQuietly(entry); // temporary leftovers
                } else if (name.endsWith(".prtr") && (matches || !deleteQuietly(entry))) {
                    regionFiles.add(name);
                }
            }
        }
        if (!matches) {
            Path temp = dir.resolve(META + ".tmp");
            Files.write(temp, expected);
            // Writing to a temp file and moving it atomically means a crash leaves either the old
            // or the new meta, never a partial one.
            Files.move(temp, meta, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            if (!regionFiles.isEmpty()) {
                // stale files are not registered, so they are never read
                warn("stale region files in " + dir + " could not be removed", null);
                regionFiles = new HashSet<>();
            }
        }
        // Immutable copy published through the volatile field for reader threads.
        files = Set.copyOf(regionFiles);
    }

    /**
     * Returns true holding the lock, false after the deadline with the store disabled; I/O errors
     * from tryLock propagate.
     */
    private boolean lock() throws IOException {
        Path lockPath = dir.resolve(LOCK);
        long deadline = System.nanoTime() + LOCK_WAIT_NANOS;
        for (;;) {
            // A new channel per attempt; a failed attempt closes its channel before sleeping.
            FileChannel channel = FileChannel.open(lockPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            FileLock held = null;
            try {
                // tryLock returns null when another process holds the lock.
                held = channel.tryLock();
            } catch (OverlappingFileLockException ignored) {
                // another thread of this process holds it: treat as busy
            } catch (IOException e) {
                channel.close();
                throw e;
            }
            if (held != null) {
                lockChannel = channel;
                fileLock = held;
                return true;
            }
            channel.close();
            // Wrap-safe deadline test: about 60 attempts at 50 ms before giving up.
            if (System.nanoTime() - deadline > 0L) {
                disabled = true;
                warn("cache folder " + dir + " is in use by another game instance, tiles will not be cached", null);
                return false;
            }
            try {
                // An interrupt only shortens this sleep; retries continue until the deadline.
                Thread.sleep(50L);
            } catch (InterruptedException ignored) {
                // retry the lock
            }
        }
    }

    private byte[] metaBytes() {
        // Backslashes are escaped first, so the escapes added for line breaks are not doubled and
        // no fingerprint can add lines to the meta file.
        String escaped = fingerprint.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n");
        return ("farlands tile cache\nformat=" + FORMAT + "\nregion=16\nfingerprint=" + escaped + "\n")
                .getBytes(StandardCharsets.UTF_8);
    }

    /** Deletes on-disk leftovers of other cache formats and fingerprints on a background thread. */
    private void startCleanup() {
        // Separate low-priority daemon thread, so deletion never delays the writer.
        Thread worker = new Thread(this::cleanup, "Farlands Cache Cleanup");
        worker.setDaemon(true);
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
    }

    private void cleanup() {
        try {
            // An interrupt during the delay skips the cleanup.
            Thread.sleep(CLEANUP_DELAY_MILLIS);
            if (finished) {
                // store already closed: skip the cleanup
                return;
            }
            List<Path> entries = new ArrayList<>();
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(root)) {
                for (Path entry : stream) {
                    // Symbolic links are not followed, so only real folders under root are
                    // considered.
                    if (Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS)) {
                        entries.add(entry);
                    }
                }
            }
            int removed = 0;
            for (Path entry : entries) {
                if (finished) {
                    break;
                }
                String name = entry.getFileName().toString();
                if (OLD_LEVEL_DIR.matcher(name).matches()) {
                    removed += deleteOldTiles(entry);
                } else if (DATA_DIR.matcher(name).matches() && !entry.equals(dir) && !inUse(entry)) {
                    removed += deleteDataDir(entry);
                }
            }
            if (removed > 0) {
                Farlands.LOG.info("Tile cache: removed {} outdated cache files in {}", removed, root);
            }
        } catch (InterruptedException e) {
            // interrupted: skip the cleanup
        } catch (IOException | RuntimeException e) {
            warn("cleanup of outdated cache data in " + root + " failed: " + e, null);
        }
    }

    /**
     * A folder counts as in use while its store is live or still closing.
     */
    private static boolean inUse(Path data) {
        synchronized (OPEN) {
            return OPEN.containsKey(data) || ENDING.containsKey(data);
        }
    }

    /** Removes tiles of the old per-level folders ({@code .bin} files and staging leftovers), then empty directories. */
    private static int deleteOldTiles(Path root) throws IOException {
        // Single-element array so the anonymous visitor can increase the count.
        int[] count = {0};
        // Depth 3 bounds the walk below each old per-level folder.
        Files.walkFileTree(root, EnumSet.noneOf(FileVisitOption.class), 3, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                String name = file.getFileName().toString();
                // Only regular .bin and .tmp files count; a failed delete is not counted.
                if (attrs.isRegularFile() && (name.endsWith(".bin") || name.endsWith(".tmp")) && deleteQuietly(file)) {
                    count[0]++;
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException e) {
                // Unreadable entries are skipped so one failure does not stop the walk.
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path directory, @Nullable IOException e) {
                // a directory refuses unless the sweep above emptied it
                try {
                    // Also runs for the level folder itself, which is removed once empty.
                    Files.deleteIfExists(directory);
                } catch (IOException ignored) {
                    // still has content
                }
                return FileVisitResult.CONTINUE;
            }
        });
        return count[0];
    }

    /**
     * Removes a data directory whole, but only when the folder lock can be taken, so files of a
     * store still in use are never deleted.
     */
    private static int deleteDataDir(Path dir) throws IOException {
        // Returns the number of cache files removed, or 0 without touching anything when the lock
        // is held.
        Path lockPath = dir.resolve(LOCK);
        int count = 0;
        try (FileChannel channel = FileChannel.open(lockPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            FileLock held;
            try {
                // A lock held elsewhere in this JVM throws instead of returning null; both mean
                // the folder is busy.
                held = channel.tryLock();
            } catch (OverlappingFileLockException e) {
                return 0;
            }
            if (held == null) {
                return 0;
            }
            try {
                try (DirectoryStream<Path> entries = Files.newDirectoryStream(dir)) {
                    for (Path entry : entries) {
                        String name = entry.getFileName().toString();
                        // Only cache file types are deleted; any other file keeps the folder from
                        // being removed below.
                        if (name.endsWith(".prtr") || name.endsWith(".compact")
                                || name.equals(META) || name.equals(META + ".tmp")) {
                            if (deleteQuietly(entry)) {
                                count++;
                            }
                        }
                    }
                }
                // First delete attempt while the lock is still held; deleteQuietly only reports
                // failure.
                deleteQuietly(lockPath);
            } finally {
                held.release();
            }
        }
        // Deleted again after the channel has closed, in case the first attempt failed while the
        // file was open; the folder goes only if it is now empty.
        deleteQuietly(lockPath);
        deleteQuietly(dir);
        return count;
    }

    /**
     * Returns true only when the path existed and was deleted; every I/O error gives false.
     */
    private static boolean deleteQuietly(Path path) {
        try {
            return Files.deleteIfExists(path);
        } catch (DirectoryNotEmptyException e) {
            // a non-empty directory stays
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    // -- shutdown --

    private void terminate(@Nullable TileCodec codec) {
        // Runs on the writer thread when it leaves run, whatever the reason.
        queueLock.lock();
        try {
            // Set first, under queueLock, so save stops queueing before the queue is cleared.
            finished = true;
            // Tiles still queued at this point are lost and counted as dropped.
            if (!pending.isEmpty()) {
                dropped.addAndGet(pending.size());
                warn(pending.size() + " queued tiles were not cached for " + dir, null);
            }
            pending.clear();
            order.clear();
            busy = false;
            idle.signalAll();
            space.signalAll();
        } finally {
            queueLock.unlock();
        }
        // park the store while still alive: a reopen overlapping the shutdown delays the new
        // writer until the file handles are down
        synchronized (OPEN) {
            // While parked in ENDING, a new store for this folder takes this one as predecessor
            // and waits for terminated.
            OPEN.remove(dir, this);
            ENDING.put(dir, this);
        }
        // Set before Inflaters are ended, so late returns end their Inflater instead of pooling
        // it.
        shut = true;
        if (codec != null) {
            codec.end();
        }
        // Region channels and then the folder lock are released before the store leaves ENDING.
        for (TileRegion region : regions.values()) {
            region.close();
        }
        try {
            FileLock held = fileLock;
            if (held != null) {
                held.release();
            }
        } catch (IOException ignored) {
            // closing below releases the lock anyway
        }
        try {
            FileChannel channel = lockChannel;
            if (channel != null) {
                channel.close();
            }
        } catch (IOException ignored) {
            // nothing to clean up
        }
        // Ends Inflaters pooled before shut was seen.
        endInflaters();
        // Only this instance is removed, never a newer store registered for the same folder.
        synchronized (OPEN) {
            ENDING.remove(dir, this);
        }
        // Last step: awaitTerminated callers see the files already closed.
        terminated.countDown();
    }

    /**
     * Shutdown hook: flags every store, wakes all writers, then waits within one shared deadline.
     */
    private static void shutdownAll() {
        shutdown = true;
        List<TileStore> stores;
        synchronized (OPEN) {
            // Snapshot under the monitor, so waiting happens without holding OPEN.
            stores = new ArrayList<>(OPEN.values());
            stores.addAll(ENDING.values());
        }
        for (TileStore store : stores) {
            store.wake();
        }
        long deadline = System.nanoTime() + SHUTDOWN_WAIT_NANOS;
        for (TileStore store : stores) {
            // Each wait gets what is left of the 3 s: if the first store takes 2 s, the second
            // gets 1 s, and later ones are not waited for.
            long remaining = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
            if (remaining <= 0L) {
                break;
            }
            store.awaitTerminated(remaining);
        }
    }

    // -- diagnostics helpers --

    static String describe(long key) {
        // Formats a key as level and x,z for log messages.
        return "L" + LodTile.keyLevel(key) + " " + LodTile.keyX(key) + "," + LodTile.keyZ(key);
    }

    /** Rate-limited warning; hot problems collapse into "(N similar messages suppressed)". */
    static void warn(String message, @Nullable Throwable throwable) {
        // Global across all stores: at most one line per 30 s, whatever the message.
        long now = System.nanoTime();
        long next = NEXT_WARN.get();
        // Only the thread whose compareAndSet succeeds logs, so concurrent callers cannot both
        // pass the same window.
        if (now - next >= 0L && NEXT_WARN.compareAndSet(next, now + WARN_INTERVAL_NANOS)) {
            // Example: five warnings inside the window are skipped; the next logged one ends with
            // (5 similar messages suppressed).
            long suppressed = SUPPRESSED.getAndSet(0L);
            String line = suppressed > 0L
                    ? "Tile cache: " + message + " (" + suppressed + " similar messages suppressed)"
                    : "Tile cache: " + message;
            if (throwable != null) {
                Farlands.LOG.warn(line, throwable);
            } else {
                Farlands.LOG.warn(line);
            }
        } else {
            SUPPRESSED.incrementAndGet();
        }
    }
}
