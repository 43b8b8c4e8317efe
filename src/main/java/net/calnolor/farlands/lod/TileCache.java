/*
 * Wraps a TileStore obtained through TileStore.acquire with a per-handle closed flag. Reads and
 * saves check that flag, while flush, stats and directory still reach the store after closing.
 * Closing releases this handle's share of the store exactly once.
 */
package net.calnolor.farlands.lod;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jspecify.annotations.Nullable;

/** Handle on a shared tile store; once closed, it reports nothing and saves nothing. */
public final class TileCache {
    public static final int FORMAT = 8;

    private static final long CLOSE_WAIT_MILLIS = 100L;

    private final TileStore store;
    /**
     * Set once by close and never cleared.
     */
    private final AtomicBoolean closed = new AtomicBoolean();

    public TileCache(Path dir) {
        this(dir, "");
    }

    public TileCache(Path dir, @Nullable String profile) {
        // A null profile is treated the same as the empty one.
        this.store = TileStore.acquire(dir, profile == null ? "" : profile);
    }

    public Path directory() {
        return store.dir;
    }

    public boolean contains(long key) {
        return !closed.get() && store.contains(key, false);
    }

    public boolean containsComplete(long key) {
        return !closed.get() && store.contains(key, true);
    }

    public @Nullable LodTile load(long key) {
        return closed.get() ? null : store.load(key);
    }

    public @Nullable LodTile loadComplete(long key) {
        var tile = load(key);
        // Tiles saved without the complete flag are reported as absent here.
        return tile != null && tile.complete ? tile : null;
    }

    public void save(LodTile tile) {
        if (!closed.get()) store.save(tile);
    }

    public boolean flush(long timeoutMillis) {
        return store.flush(timeoutMillis);
    }

    public Stats stats() {
        return store.stats();
    }

    public boolean isClosed() {
        return closed.get();
    }

    public void close() {
        // Only the last release waits briefly for the store to terminate.
        if (closed.compareAndSet(false, true) && store.release()) {
            store.awaitTerminated(CLOSE_WAIT_MILLIS);
        }
    }

    public boolean awaitClosed(long timeoutMillis) {
        // Returns false at once, without waiting, if this handle has not been closed.
        return closed.get() && store.awaitTerminated(timeoutMillis);
    }

    public record Stats(int queued, long written, long dropped, long corrupt, long compactions,
            long failures, int openFiles, int regions, boolean disabled) {}
}
