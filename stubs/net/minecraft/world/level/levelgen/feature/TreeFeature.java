// Stand-in for Minecraft's tree feature: a log trunk 4 to 6 high with a leaf crown, on grass or dirt.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class TreeFeature extends Feature<Void, TreeFeature> {
    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        if (!level.getBlockState(origin.below()).is(BlockTags.DIRT) || !level.getBlockState(origin).isAir()) return false;
        // This tree is always oak with a fixed shape; Minecraft's tree feature takes its trunk,
        // foliage and blocks from its configuration.
        int height = 4 + random.nextInt(3);
        if (origin.getY() + height + 1 > level.getMaxY()) return false;
        for (int dy = height - 2; dy <= height + 1; dy++) {
            int radius = dy > height - 1 ? 1 : 2;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    boolean corner = Math.abs(dx) == radius && Math.abs(dz) == radius;
                    BlockPos leaf = origin.offset(dx, dy, dz);
                    if ((!corner || random.nextInt(2) == 0) && level.getBlockState(leaf).isAir()) {
                        level.setBlock(leaf, Blocks.OAK_LEAVES.defaultBlockState(), 3);
                    }
                }
            }
        }
        for (int dy = 0; dy < height; dy++) level.setBlock(origin.offset(0, dy, 0), Blocks.OAK_LOG.defaultBlockState(), 3);
        level.setBlock(origin.below(), Blocks.DIRT.defaultBlockState(), 3);
        return true;
    }
}
