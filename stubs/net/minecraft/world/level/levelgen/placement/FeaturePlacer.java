// Stand-in for the feature placer: runs a placed feature's modifiers and places it where its biome lists it.
package net.minecraft.world.level.levelgen.placement;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public final class FeaturePlacer {
    private final WorldGenLevel level;
    private final ChunkGenerator generator;

    public FeaturePlacer(WorldGenLevel level, ChunkGenerator generator) {
        this.level = level;
        this.generator = generator;
    }

    /** Whether the feature placed anything. */
    public boolean placeWithBiomeCheck(PlacedFeature feature, RandomSource random, BlockPos origin) {
        PlacementContext context = new PlacementContext(level, generator, Optional.of(feature));
        List<BlockPos> positions = List.of(origin);
        for (PlacementModifier modifier : feature.placement()) {
            List<BlockPos> next = new ArrayList<>();
            for (BlockPos pos : positions) modifier.modify(context, random, pos, next::add);
            positions = next;
        }
        boolean placed = false;
        for (BlockPos pos : positions) {
            // Every position is checked against its biome here; Minecraft's placeWithBiomeCheck
            // leaves that test to a biome filter modifier in the placement list.
            if (generator.getBiomeGenerationSettings(level.getBiomeManager().getBiome(pos)).hasFeature(feature)) {
                placed |= feature.feature().value().place(level, generator, random, pos);
            }
        }
        return placed;
    }
}
