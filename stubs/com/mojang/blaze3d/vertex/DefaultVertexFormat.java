// Stand-in for blaze3d's DefaultVertexFormat: CHUNK_DATA_INSTANCED, the per-instance chunk section
// record (x, y, z as ints, then a float) of multidrawn terrain, as a renderpearl vertex format.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.GpuFormat;

public final class DefaultVertexFormat {
    public static final com.mojang.renderpearl.api.vertex.VertexFormat CHUNK_DATA_INSTANCED =
            com.mojang.renderpearl.api.vertex.VertexFormat.builder(1).addAttribute("ChunkPosition", GpuFormat.RGBA32_UINT).build();

    private DefaultVertexFormat() {
    }
}
