// Stand-in for the material rule context: the column and depth state that surface rules test.
package net.minecraft.world.level.levelgen.material;

import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensitySamplerSet;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;

public final class MaterialRuleContext {
    private final MaterialSystem system;
    private final DensityVolume volume;
    private final Function<BlockPos, Holder<Biome>> biomes;
    private final WorldGenerationContext generation;
    private final Set<Holder<Biome>> possibleBiomes;
    private final DensitySampler.Bound surfaceNoise;
    private final DensitySampler.Bound preliminarySurface;
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

    int blockX, blockZ, gradientX, gradientZ;
    private int surfaceDepth;
    private long lastUpdateXZ = -1;
    int stoneDepthAbove, stoneDepthBelow, waterHeight, blockY;
    long lastUpdateY = -1;
    private int minSurfaceLevel;
    private long lastMinSurfaceLevelUpdate = -1;
    private Holder<Biome> biome;
    private long lastBiomeUpdate = -1;

    private MaterialRuleContext(MaterialSystem system, RandomState random, DensityVolume volume, DensitySamplerSet samplers,
            Function<BlockPos, Holder<Biome>> biomes, WorldGenerationContext generation, Set<Holder<Biome>> possibleBiomes) {
        this.system = system;
        this.volume = volume;
        this.biomes = biomes;
        this.generation = generation;
        this.possibleBiomes = possibleBiomes;
        this.surfaceNoise = samplers.get(system.surfaceNoise());
        this.preliminarySurface = samplers.get(system.preliminarySurfaceFunction());
    }

    /** Moves to a column: its surface depth is 3 to 6 blocks, from the surface noise. */
    private void updateXZ(int x, int z, int gradientX, int gradientZ) {
        lastUpdateXZ++;
        lastUpdateY++;
        blockX = x;
        blockZ = z;
        this.gradientX = gradientX;
        this.gradientZ = gradientZ;
        // Depth here comes from the noise alone; Minecraft's surface depth also adds a small
        // random term per column.
        surfaceDepth = (int) (4.5 + 3 * surfaceNoise.sampleValue(x, 0, z));
    }

    private void updateY(int stoneAbove, int stoneBelow, int waterHeight, int y) {
        lastUpdateY++;
        stoneDepthAbove = stoneAbove;
        stoneDepthBelow = stoneBelow;
        this.waterHeight = waterHeight;
        blockY = y;
    }

    public int surfaceDepth() { return surfaceDepth; }

    /** The lowest y the surface may reach here: the preliminary surface plus the surface depth, less 8. */
    public int getMinSurfaceLevel() {
        if (lastMinSurfaceLevelUpdate != lastUpdateXZ) {
            lastMinSurfaceLevelUpdate = lastUpdateXZ;
            // This samples the preliminary surface at the column itself; Minecraft interpolates it
            // from values at the corners around the column.
            minSurfaceLevel = Mth.floor(preliminarySurface.sampleValue(blockX, 0, blockZ)) + surfaceDepth - 8;
        }
        return minSurfaceLevel;
    }

    Holder<Biome> biome() {
        if (lastBiomeUpdate != lastUpdateY) {
            lastBiomeUpdate = lastUpdateY;
            biome = biomes.apply(pos.set(blockX, blockY, blockZ));
        }
        return biome;
    }
}
