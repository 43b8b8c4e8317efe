/*
 * Tests LodDataStore's version check on put, sector snapshots that also show chunks bordering a
 * sector, and radius queries and eviction measured on a circle.
 */
package net.calnolor.lod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LodDataStoreTest {

    @Test
    void olderChunksAreRejectedAndEdgeAndCornerChunksTouchTheNeighbourSectors() {
        LodDataStore store = new LodDataStore();
        LodChunkData edge = new LodChunkData(-1, 3, 5);
        assertTrue(store.put(edge));
        // The same position with 4 after 5 is refused, put returns false, and the stored chunk
        // remains the version-5 one.
        assertFalse(store.put(new LodChunkData(-1, 3, 4)));
        // Chunk -1 is the last column of sector -1, so sector 0 sees it in its border.
        assertTrue(store.hasSectorData(-1, 0));
        // Sector 0's version is bumped by a chunk that belongs to sector -1, because that chunk
        // lies on its border.
        assertTrue(store.sectorVersion(0, 0) > 0);
        assertSame(edge, store.snapshotSector(0, 0).chunk(-1, 3));
        // Chunk (0, 3) was never stored, so the snapshot's slot for it is null.
        assertNull(store.snapshotSector(0, 0).chunk(0, 3));
        // Chunk (-1, -1) is a corner of sector (-1, -1), so the diagonal sector 0, 0 sees it too.
        LodDataStore corner = new LodDataStore();
        corner.put(new LodChunkData(-1, -1, 1));
        assertTrue(corner.sectorVersion(0, 0) > 0);
    }

    @Test
    void evictionAndRadiusQueriesUseTheCircle() {
        LodDataStore store = new LodDataStore();
        // The distances from the origin are 0, exactly 5 for (3, 4), and 20, so a radius of 5
        // keeps its boundary and two chunks match.
        store.put(new LodChunkData(0, 0, 1));
        store.put(new LodChunkData(3, 4, 1));
        store.put(new LodChunkData(20, 0, 1));
        assertEquals(2, store.queryRadius(0, 0, 5).size());
        // evictOutside returns how many chunks it removed: only (20, 0).
        assertEquals(1, store.evictOutside(0, 0, 5));
        assertEquals(2, store.size());
        // Once the far chunk is evicted, sector (1, 0) reports no data, so eviction updates the
        // sector index as well.
        assertFalse(store.hasSectorData(1, 0));
    }
}
