/*
 * Tests TileCache, which stores LodTiles in region files under a folder named from a fingerprint
 * string and reads them back. It covers round trips across sessions, file naming by level and
 * region, and removal of folders for other fingerprints. It also covers dropping and counting a
 * damaged record, compaction of superseded copies, and one shared store per folder guarded by a
 * lock file. The static helpers build random tiles, compare them field by field, close a cache and
 * wait for it, and poll conditions; LodWorldTest reuses several of them.
 */
package net.calnolor.farlands.lod;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TileCacheTest {
    @TempDir
    Path root;

    /**
     * Builds a reproducible random tile with the same number of spans in every cell. offsets has
     * CELLS + 1 entries, so cell c owns spans offsets[c] up to offsets[c + 1]; with 2 spans per
     * cell, cell 3 owns spans 6 and 7. The same seed always yields the same tile.
     */
    static LodTile tile(int level, int tx, int tz, int spansPerCell, long seed, boolean complete) {
        Random random = new Random(seed);
        int[] offsets = new int[LodTile.CELLS + 1];
        for (int c = 0; c <= LodTile.CELLS; c++) offsets[c] = c * spansPerCell;
        long[] spans = random.longs((long) LodTile.CELLS * spansPerCell).toArray();
        return new LodTile(level, tx, tz, offsets, spans, random.nextLong(), complete);
    }

    /**
     * Compares the key, the offsets and spans arrays, realMask and complete; derived values such
     * as maxY are not checked.
     */
    static void assertSameTile(LodTile expected, LodTile actual) {
        assertEquals(expected.key(), actual.key());
        assertArrayEquals(expected.offsets, actual.offsets);
        assertArrayEquals(expected.spans, actual.spans);
        assertEquals(expected.realMask, actual.realMask);
        assertEquals(expected.complete, actual.complete);
    }

    /**
     * close can leave background work running, so this waits up to 5 s for it and fails the test
     * if it does not finish.
     */
    static void closeFully(TileCache cache) {
        cache.close();
        assertTrue(cache.awaitClosed(5_000));
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 s, then asserts the condition so that a timeout
     * fails as an assertion.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void tilesReadBackIdenticalInALaterSession() {
        LodTile near = tile(0, 0, 0, 2, 1, true), far = tile(3, -5, 17, 1, 2, false);
        TileCache cache = new TileCache(root, "seed 1");
        cache.save(near);
        cache.save(far);
        closeFully(cache);
        Path dir = root.resolve(TileStore.dirName("seed 1"));
        // Files are named level.regionX.regionZ.prtr; tile (3, -5, 17) lands in 3.-1.1, so
        // negative tile coordinates round down to region -1 rather than toward 0.
        assertTrue(Files.isRegularFile(dir.resolve("0.0.0.prtr")));
        assertTrue(Files.isRegularFile(dir.resolve("3.-1.1.prtr")));

        TileCache again = new TileCache(root, "seed 1");
        assertSameTile(near, again.load(near.key()));
        assertSameTile(far, again.load(far.key()));
        closeFully(again);
    }

    @Test
    void anotherFingerprintIsNotServedAndTheOldFolderIsCleaned() throws Exception {
        LodTile tile = tile(0, 1, 1, 1, 3, true);
        TileCache old = new TileCache(root, "seed 1");
        old.save(tile);
        closeFully(old);
        Path oldDir = root.resolve(TileStore.dirName("seed 1"));
        assertTrue(Files.isDirectory(oldDir));

        TileCache other = new TileCache(root, "seed 2");
        assertNull(other.load(tile.key()));
        // The old folder is removed in the background, so the test polls until it is gone.
        await(() -> !Files.exists(oldDir));
        closeFully(other);
    }

    @Test
    void aDamagedRecordIsDroppedAndReported() throws Exception {
        LodTile tile = tile(1, 2, 3, 1, 4, true);
        TileCache cache = new TileCache(root, "");
        cache.save(tile);
        closeFully(cache);
        Path file = root.resolve(TileStore.dirName("")).resolve("1.0.0.prtr");
        try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "rw")) {
            // Flips every bit of one byte 40 bytes past the region header, so the stored bytes no
            // longer match what was saved.
            raf.seek(TileRegion.HEADER_BYTES + 40);
            int b = raf.read();
            raf.seek(TileRegion.HEADER_BYTES + 40);
            raf.write(b ^ 0xFF);
        }

        TileCache again = new TileCache(root, "");
        assertNull(again.load(tile.key()));
        // The second load also returns null, yet corrupt stays at 1: the damaged record is dropped
        // at the first detection and not reported again.
        assertNull(again.load(tile.key()));
        assertEquals(1, again.stats().corrupt());
        closeFully(again);
    }

    @Test
    void compactionKeepsTheLiveTiles() {
        TileCache cache = new TileCache(root, "big");
        LodTile neighbour = tile(0, 1, 0, 1, 5, true);
        cache.save(neighbour);
        LodTile latest = null;
        for (int revision = 0; revision < 5; revision++) { // each ~400 KB of noise; old copies are dead
            latest = tile(0, 0, 0, 12, 10 + revision, true);
            cache.save(latest);
            // flush writes each revision out before the next save, so the dead copies of tile (0,
            // 0, 0) pile up until a compaction runs; exactly one compaction is expected over the
            // five saves.
            assertTrue(cache.flush(5_000));
        }
        assertEquals(1, cache.stats().compactions());
        assertSameTile(latest, cache.load(latest.key()));
        closeFully(cache);

        // Reopening checks that compaction kept both the latest copy and the untouched neighbour
        // that shares its region.
        TileCache again = new TileCache(root, "big");
        assertSameTile(latest, again.load(latest.key()));
        assertSameTile(neighbour, again.load(neighbour.key()));
        closeFully(again);
    }

    @Test
    void oneStorePerFolderGuardedByItsLockFile() throws Exception {
        LodTile tile = tile(0, 0, 0, 1, 6, true);
        // Two caches on one folder share a single store: closing the first stops that handle from
        // serving loads but leaves the store open for the second.
        TileCache first = new TileCache(root, "shared"), second = new TileCache(root, "shared");
        first.save(tile);
        first.close(); // the store stays open for the second handle
        assertNull(first.load(tile.key()));
        assertSameTile(tile, second.load(tile.key()));
        closeFully(second);

        Path dir = Files.createDirectories(root.resolve(TileStore.dirName("locked")));
        // While the test holds cache.lock, the cache turns itself disabled: saves are ignored,
        // loads return null and no region file is written.
        try (FileChannel channel = FileChannel.open(dir.resolve("cache.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock held = channel.lock()) {
            TileCache locked = new TileCache(root, "locked");
            await(() -> locked.stats().disabled());
            locked.save(tile);
            assertNull(locked.load(tile.key()));
            closeFully(locked);
        }
        assertTrue(Files.list(dir).noneMatch(p -> p.toString().endsWith(".prtr")));
    }
}
