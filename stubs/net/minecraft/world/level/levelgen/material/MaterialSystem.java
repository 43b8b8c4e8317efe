// Stand-in for the material system (surface rules): surface depth and the iceberg and badlands pillar shapes.
package net.minecraft.world.level.levelgen.material;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.BlockColumn;
import net.minecraft.world.level.levelgen.NoiseRouterData;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.generator.NoiseFunction;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public final class MaterialSystem {
    private final BlockState defaultBlock;
    private final DensityFunction preliminarySurface;
    private final DensityFunction surfaceNoise = new NoiseFunction(NoiseRouterData.SURFACE, 1, 0);
    private final NormalNoise icebergs;

    public MaterialSystem(DensityFunction.CompileContext compile, BlockState defaultBlock, DensityFunction preliminarySurface) {
        this.defaultBlock = defaultBlock;
        this.preliminarySurface = preliminarySurface;
        this.icebergs = compile.noise(NoiseRouterData.ICEBERG);
    }

    public DensityFunction preliminarySurfaceFunction() { return preliminarySurface; }

    DensityFunction surfaceNoise() { return surfaceNoise; }

    BlockState defaultBlock() { return defaultBlock; }

    /** Raises terracotta pillars above the ground where the pillar noise is high. */
    private void erodedBadlandsExtension(BlockColumn column, int x, int z, int height, LevelHeightAccessor heights) {
        // These pillars read the iceberg noise; Minecraft's badlands extension uses its own
        // pillar, pillar roof and surface noises.
        double pillar = icebergs.getValue(x * 2.0, 0, z * 2.0);
        int rise = (int) ((pillar - 0.25) * 40);
        for (int y = height; y < Math.min(height + rise, heights.getMaxY() + 1); y++) {
            if (column.getBlock(y).isAir()) column.setBlock(y, Blocks.TERRACOTTA.defaultBlockState());
        }
    }

    /** Lifts an iceberg out of the water where the iceberg noise is high. */
    private void frozenOceanExtension(int minSurfaceLevel, Biome biome, BlockColumn column, BlockPos.MutableBlockPos pos,
            int x, int z, int height) {
        // The biome argument is ignored here; Minecraft's frozen ocean extension uses it for
        // melting and snow, and uses separate iceberg pillar, roof and surface noises.
        double berg = icebergs.getValue(x, 0, z);
        if (berg <= 0.3) return;
        int above = (int) ((berg - 0.3) * 40);
        int below = Math.min(above * 2, height - minSurfaceLevel);
        for (int y = height - below; y <= height + above; y++) {
            BlockState state = column.getBlock(y);
            if (state.isAir() || !state.getFluidState().isEmpty()) {
                column.setBlock(y, y == height + above ? Blocks.SNOW_BLOCK.defaultBlockState() : Blocks.PACKED_ICE.defaultBlockState());
            }
        }
    }
}
