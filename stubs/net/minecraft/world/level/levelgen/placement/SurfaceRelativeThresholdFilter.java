// Stand-in for Minecraft's SurfaceRelativeThresholdFilter: keeps positions within a band relative to a heightmap.
package net.minecraft.world.level.levelgen.placement;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;

public class SurfaceRelativeThresholdFilter extends PlacementModifier {
    private final Heightmap.Types heightmap;
    private final int minInclusive;
    private final int maxInclusive;

    public SurfaceRelativeThresholdFilter(Heightmap.Types heightmap, int minInclusive, int maxInclusive) {
        this.heightmap = heightmap;
        this.minInclusive = minInclusive;
        this.maxInclusive = maxInclusive;
    }

    public Heightmap.Types heightmap() { return heightmap; }

    public int maxInclusive() { return maxInclusive; }

    @Override
    public void modify(PlacementContext context, RandomSource random, BlockPos pos, Consumer<BlockPos> out) {
        int surface = context.getHeight(heightmap, pos.getX(), pos.getZ());
        // The bounds are summed as int here; Minecraft's filter computes them as long.
        if (pos.getY() >= surface + minInclusive && pos.getY() <= surface + maxInclusive) out.accept(pos);
    }
}
