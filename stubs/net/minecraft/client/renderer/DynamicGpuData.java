// Stand-in for Minecraft's DynamicGpuData: the size of the per-section uniform block (ivec3 origin, float).
package net.minecraft.client.renderer;

public final class DynamicGpuData {
    public static final int CHUNK_SECTION_UBO_SIZE = 16;

    private DynamicGpuData() {
    }
}
