// Stand-in for Minecraft's density sampler: a compiled density node, sampled per point or per volume.
package net.minecraft.world.level.levelgen.densityfunction;

public interface DensitySampler {
    float sampleValue(SamplerContext context, int x, int y, int z);

    default void sampleVolume(SamplerContext context, DensityBuffer out, DensityVolume volume) {
        for (int z = 0; z < volume.sizeZ(); z++) {
            for (int x = 0; x < volume.sizeX(); x++) {
                for (int y = 0; y < volume.sizeY(); y++) {
                    out.set(volume.indexUnchecked(x, y, z), sampleValue(context,
                            volume.minBlockX() + x * volume.stepBlockX(),
                            volume.minBlockY() + y * volume.stepBlockY(),
                            volume.minBlockZ() + z * volume.stepBlockZ()));
                }
            }
        }
    }

    /** A sampler bound to one context. */
    interface Bound {
        ScopedDensityBuffer sampleVolume(DensityVolume volume);

        float sampleValue(int x, int y, int z);
    }
}
