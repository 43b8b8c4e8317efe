package net.calnolor.lod;

import java.nio.ByteBuffer;

/**
 * CPU-side mesh output for one sector: a packed vertex buffer holding the opaque
 * and water quads, with the sector's vertical extent.
 */
public record LodMesh(
        int sectorX,
        int sectorZ,
        int level,
        ByteBuffer vertices,
        int opaqueQuads,
        int waterQuads,
        int minY,
        int maxY) {

    public int quadCount() {
        // Water quads count toward emptiness and size the same as opaque quads.
        return this.opaqueQuads + this.waterQuads;
    }

    public boolean isEmpty() {
        return quadCount() == 0;
    }

    /** GPU bytes this mesh will occupy once uploaded (64 B/quad). */
    public int byteSize() {
        // For example, 100 opaque and 20 water quads take 7680 bytes.
        return quadCount() * 64;
    }
}
