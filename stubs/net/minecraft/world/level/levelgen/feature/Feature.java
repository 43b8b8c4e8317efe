// Stand-in for a configured feature: places its blocks into a world-generation level at a position.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** C is the configuration, F the feature kind. */
public abstract class Feature<C, F> {
    /** Whether anything was placed. */
    public abstract boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin);
}
