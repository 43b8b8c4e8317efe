// Stand-in for Minecraft's NoiseRouter: the density graph of a noise generator (final density, surface estimate, climate).
package net.minecraft.world.level.levelgen;

import java.util.List;
import com.mojang.serialization.Codec;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;

public record NoiseRouter(DensityFunction finalDensity, DensityFunction chunkSurfaceLevel,
        DensityFunction preliminarySurfaceLevel, DensityFunction temperature, DensityFunction vegetation,
        DensityFunction continents, DensityFunction erosion, DensityFunction depth, DensityFunction ridges) {
    /** The nine nodes as a list, in component order. */
    public static final Codec<NoiseRouter> CODEC = DensityFunction.DIRECT_CODEC.listOf().xmap(
            f -> new NoiseRouter(f.get(0), f.get(1), f.get(2), f.get(3), f.get(4), f.get(5), f.get(6), f.get(7), f.get(8)),
            r -> List.of(r.finalDensity, r.chunkSurfaceLevel, r.preliminarySurfaceLevel, r.temperature, r.vegetation, r.continents,
                    r.erosion, r.depth, r.ridges));
}
