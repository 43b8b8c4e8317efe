// Stand-in for Minecraft's NoiseRouter: the density graph of a noise generator (final density, surface estimate, climate).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;

public record NoiseRouter(DensityFunction finalDensity, DensityFunction chunkSurfaceLevel,
        DensityFunction preliminarySurfaceLevel, DensityFunction temperature, DensityFunction vegetation,
        DensityFunction continents, DensityFunction erosion, DensityFunction depth, DensityFunction ridges) {}
