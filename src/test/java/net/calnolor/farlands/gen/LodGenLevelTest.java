/*
 * Checks LodGenLevel, the view that features write into while a level 0 tile is decorated. Writes
 * must stop at the level's max Y and outside the area set by reset. Heightmaps must follow placed
 * and removed blocks, and chunks must be handed out only when loading is requested. The level
 * helper resets a fresh view onto the tile, with its corner one block before the tile's origin, a
 * 1 and a zero-seed biome manager.
 */
package net.calnolor.farlands.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.calnolor.farlands.lod.LodTile;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.Test;

class LodGenLevelTest {
    private final TestWorld w = TestWorld.get();

    private LodGenLevel level(LodTile tile) {
        LodGenLevel level = new LodGenLevel(w.world, Blocks.STONE.defaultBlockState());
        level.reset(tile, tile.originX() - 1, tile.originZ() - 1, 1,
                new BiomeManager(w.generator.getBiomeSource().createCachingResolver(w.world.randomState), 0L));
        return level;
    }

    @Test
    void writesReachTheTopLayerAndNoFurther() {
        LodTile tile = w.terrain(false).generate(0, 0, 0);
        LodGenLevel level = level(tile);
        int x = tile.originX() + 5, z = tile.originZ() + 9;
        // The topmost allowed layer is getMaxY itself, and a write there succeeds.
        BlockPos top = new BlockPos(x, level.getMaxY(), z);
        assertTrue(level.setBlock(top, Blocks.OAK_LOG.defaultBlockState(), 3, 512));
        assertTrue(level.getBlockState(top).is(Blocks.OAK_LOG));
        // Heights are one above the highest block, so the log at max Y gives max Y + 1.
        assertEquals(level.getMaxY() + 1, level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z));
        // One block above max Y is refused.
        assertFalse(level.setBlock(top.above(), Blocks.OAK_LOG.defaultBlockState(), 3, 512));
        // This x lies 16 blocks beyond the tile's 64-block width and is refused.
        assertFalse(level.setBlock(new BlockPos(tile.originX() + 64 + 16, 70, z), Blocks.OAK_LOG.defaultBlockState(), 3, 512));
    }

    @Test
    void heightsFollowPlacedBlocksAndChunksComeOnlyWhenLoading() {
        LodTile tile = w.terrain(false).generate(0, 0, 0);
        LodGenLevel level = level(tile);
        int x = tile.originX() + 20, z = tile.originZ() + 30;
        int ground = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z);
        // Before any write, the surface height is the tile's own top for that column.
        assertEquals(tile.topY(20, 30), level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z));
        BlockPos above = new BlockPos(x, ground + 3, z);
        level.setBlock(above, Blocks.STONE.defaultBlockState(), 3, 512);
        // Stone three above the ground raises the floor height to ground + 4, one above the new
        // block.
        assertEquals(ground + 4, level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z));
        // removing the new top scans down to the old ground
        level.removeBlock(above, false);
        assertEquals(ground, level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z));
        assertTrue(level.getBlockState(above).isAir());
        // Without the load flag, no chunk is returned.
        assertNull(level.getChunk(0, 0, ChunkStatus.FEATURES, false));
        // stub chunks answer heights one below the generator's
        assertEquals(w.groundHeight(x, z) - 1, level.getChunk(x >> 4, z >> 4, ChunkStatus.FEATURES, true)
                .getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z));
    }
}
