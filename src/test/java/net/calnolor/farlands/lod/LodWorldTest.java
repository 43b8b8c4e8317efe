/*
 * Exercises LodWorld on a real two-thread WorkerPool. Tiles requested by key are built by a
 * TerrainSource on the workers and become visible through get and pollChanged. They are written to
 * an optional TileCache and read back from it by a later LodWorld. The tests also check that real
 * chunk columns replace generated terrain, that a failed build waits out a back-off and that evict
 * drops tiles nobody reads. JUnit makes a new instance for each test, so each test gets its own
 * temporary folder, pool and counting Flat source, and the pool is shut down after each.
 */
package net.calnolor.farlands.lod;

import static net.calnolor.farlands.lod.TileCacheTest.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.calnolor.farlands.gen.TerrainSource;
import net.calnolor.farlands.work.WorkerPool;

class LodWorldTest {
    @TempDir
    Path root;
    final WorkerPool pool = new WorkerPool("LodWorldTest", 2);
    final Flat source = new Flat();

    /** Flat stone up to y=64, until the real terrain sources join the build. */
    static final class Flat implements TerrainSource {
        /**
         * Counts every generate call, failed ones included, because it is incremented before the
         * fail check. The tests use it to tell cache hits and back-off apart from new builds.
         */
        final AtomicInteger calls = new AtomicInteger();
        /**
         * Volatile because the test thread sets fail and reads closed, while generate runs on pool
         * threads.
         */
        volatile boolean fail, closed;

        @Override
        public LodTile generate(int level, int tx, int tz) {
            calls.incrementAndGet();
            if (fail) throw new IllegalStateException("no terrain here");
            TileBuilder builder = new TileBuilder();
            // Fills positions -1 through 64 on both axes, 66 per side, one past each edge of the
            // 64-cell grid; every cell holds a single stone span topped at 64.
            for (int z = -1; z <= 64; z++)
                for (int x = -1; x <= 64; x++) builder.set(x, z, new long[] {Span.pack(64, 0, TileModelTest.STONE_ID, 1, 15, 0)}, 0, 1);
            return builder.build(level, tx, tz, 0L, true);
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    /**
     * Builds a 16 by 16 chunk (256 columns) in which every column holds one stone span from top -
     * 8 up to top, so any tile cell inside it reports top as its height.
     */
    static ChunkColumns chunk(int chunkX, int chunkZ, int top) {
        ChunkColumns.Builder builder = new ChunkColumns.Builder().reset();
        for (int i = 0; i < 256; i++) {
            builder.beginColumn();
            builder.add(Span.pack(top, top - 8, TileModelTest.STONE_ID, 1, 15, 0));
            builder.endColumn();
        }
        return builder.build(chunkX, chunkZ);
    }

    static LodTile awaitTile(LodWorld world, long key) throws InterruptedException {
        await(() -> world.get(key) != null);
        return world.get(key);
    }

    @AfterEach
    void stopPool() {
        pool.shutdown();
    }

    @Test
    void generatedTileIsPublishedSavedAndServedFromTheCacheNextTime() throws Exception {
        long key = LodTile.key(1, 2, -1);
        TileCache cache = new TileCache(root, "world");
        LodWorld world = new LodWorld(pool, source, null, cache);
        world.request(key, 1.0, true);
        LodTile tile = awaitTile(world, key);
        assertEquals(key, world.pollChanged());
        assertEquals(64, tile.maxY);
        // The worker publishes the tile before it hands it to the cache.
        await(() -> cache.contains(key));
        // Closing the world closes its source and forgets its tiles, while the cache finishes
        // writing in the background, hence the wait on awaitClosed.
        world.close();
        assertTrue(source.closed);
        assertNull(world.get(key));
        assertTrue(cache.awaitClosed(5_000));

        Flat later = new Flat();
        // A new world over the same folder and fingerprint, with an unused source, must be served
        // from disk: no generate call and exactly one cache hit.
        LodWorld next = new LodWorld(pool, later, null, new TileCache(root, "world"));
        next.request(key, 1.0, true);
        TileCacheTest.assertSameTile(tile, awaitTile(next, key));
        assertEquals(0, later.calls.get());
        assertEquals(1, next.cacheHits());
        next.close();
    }

    @Test
    void realChunksOverlayGeneratedTerrain() throws Exception {
        // Supplies saved chunk (1, 0) with tops at 100 and nothing for any other chunk, while
        // chunk (0, 0) at 90 is ingested directly, so both real-chunk paths feed the same tile.
        ChunkSupplier saved = (x, z) -> x == 1 && z == 0 ? chunk(1, 0, 100) : null;
        LodWorld world = new LodWorld(pool, source, saved, null);
        world.ingest(chunk(0, 0, 90));
        long key = LodTile.key(0, 0, 0);
        world.request(key, 0.0, true);
        LodTile tile = awaitTile(world, key);
        // At level 0 each chunk covers 16 cells: x 0..15 lies in chunk 0 (height 90), x 31 in
        // chunk 1 (31 / 16 = 1, height 100), and (40, 40) in no real chunk, so the flat 64 shows
        // through.
        assertEquals(90, tile.topY(0, 15));
        assertEquals(100, tile.topY(31, 0));
        assertEquals(64, tile.topY(40, 40));
        assertEquals(0x0F0FL, tile.realMask);

        // Ingesting after the tile exists marks the world dirty; the new height of 110 appears
        // only after flushReal, at cell x 32, the first cell of chunk 2.
        world.ingest(chunk(2, 0, 110));
        assertTrue(world.hasDirty());
        world.flushReal();
        assertEquals(110, world.get(key).topY(32, 0));
        world.close();
    }

    @Test
    void aFailedTileBacksOffBeforeItIsTriedAgain() throws Exception {
        LodWorld world = new LodWorld(pool, source, null, null);
        long key = LodTile.key(0, 5, 5);
        source.fail = true;
        world.request(key, 0.0, true);
        // Waits until the single failed attempt has finished and nothing is pending, so the next
        // request meets the back-off.
        await(() -> source.calls.get() == 1 && world.pendingCount() == 0);
        world.request(key, 0.0, true);
        // Still inside the back-off, so the source must not have been called again.
        Thread.sleep(300);
        assertEquals(1, source.calls.get());

        source.fail = false;
        Thread.sleep(1_800); // the first back-off is 2 s
        // By now more than 2 s have passed since the failure (300 ms plus 1.8 s plus the earlier
        // wait), so this request builds again and the call count reaches 2.
        world.request(key, 0.0, true);
        assertNotNull(awaitTile(world, key));
        assertEquals(2, source.calls.get());
        world.close();
    }

    @Test
    void evictDropsTilesLeftUnused() throws Exception {
        LodWorld world = new LodWorld(pool, source, null, null);
        long idle = LodTile.key(2, 0, 0), used = LodTile.key(2, 1, 0);
        world.request(idle, 0.0, true);
        world.request(used, 0.0, true);
        awaitTile(world, idle);
        awaitTile(world, used);
        // Reads the used tile every 500 ms, 4.5 s in total, while the idle tile is never read
        // after it appeared.
        for (int i = 0; i < 9; i++) {
            Thread.sleep(500);
            world.get(used);
        }
        // After evict(0) only the tile that kept being read remains.
        world.evict(0);
        assertEquals(1, world.tileCount());
        assertNotNull(world.get(used));
        world.close();
    }
}
