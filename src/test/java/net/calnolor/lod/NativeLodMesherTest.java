/*
 * Meshes a single flat chunk with NativeLodMesher and checks quad merging, height bounds and the
 * packed vertex layout.
 */
package net.calnolor.lod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class NativeLodMesherTest {

    @Test
    void flatChunkMergesIntoOneTopAndFourSkirts() {
        LodChunkData chunk = new LodChunkData(0, 0, 1);
        // Every column gets identical values, so the chunk is one level surface.
        for (int i = 0; i < LodChunkData.AREA; i++) {
            chunk.setColumn(i, 64, 7, LodChunkData.NO_FLUID, 0, 15, 0);
        }
        // The grid holds SNAPSHOT_SPAN squared slots; only chunk (0, 0) is placed and every other
        // slot stays null.
        LodChunkData[] grid = new LodChunkData[LodDataStore.SNAPSHOT_SPAN * LodDataStore.SNAPSHOT_SPAN];
        grid[LodDataStore.snapshotIndex(0, 0)] = chunk;

        LodMesh mesh = NativeLodMesher.mesh(0, 0, grid, 0, state -> 0x808080);
        // The flat surface merges into a single top quad plus four skirts.
        assertEquals(5, mesh.opaqueQuads());
        assertEquals(0, mesh.waterQuads());
        // The skirts reach VOID_SKIRT below the surface height of 64.
        assertEquals(64 - NativeLodMesher.VOID_SKIRT, mesh.minY());
        assertEquals(64, mesh.maxY());
        // The buffer holds exactly five quads of QUAD_BYTES each.
        assertEquals(5 * NativeLodMesher.QUAD_BYTES, mesh.vertices().remaining());
        // First vertex: the top quad's corner at the origin, colour and light packed.
        assertEquals(64 + NativeLodMesher.Y_BIAS, mesh.vertices().getShort(2));
        assertEquals(15, mesh.vertices().getShort(NativeLodMesher.OFFSET_META));
        assertEquals((byte) 0x80, mesh.vertices().get(NativeLodMesher.OFFSET_COLOR));
        assertEquals(NativeLodMesher.NORMAL_UP, mesh.vertices().get(NativeLodMesher.OFFSET_NORMAL));

        // Level 4 is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> NativeLodMesher.mesh(0, 0, grid, 4, state -> 0));
    }
}
