// Stand-in for Minecraft's PlacementContext: the level and generator a placement runs against.
package net.minecraft.world.level.levelgen.placement;

import java.util.Optional;

import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;

public record PlacementContext(WorldGenLevel level, ChunkGenerator generator, Optional<PlacedFeature> topFeature) {
    public int getHeight(Heightmap.Types type, int x, int z) { return level.getHeight(type, x, z); }
}
