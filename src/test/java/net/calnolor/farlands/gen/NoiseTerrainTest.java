package net.calnolor.farlands.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.calnolor.farlands.lod.LodTile;
import net.calnolor.farlands.lod.Span;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

class NoiseTerrainTest {
    private final TestWorld w = TestWorld.get();

    @Test
    void noiseTileHasGroundAtTheDensityHeightAndSeaBelowSeaLevel() {
        int[] coast = w.coastTile();
        LodTile tile = w.terrain(false).generate(0, coast[0], coast[1]);
        int land = 0, sea = 0;
        for (int z = 0; z < 64; z += 3) {
            for (int x = 0; x < 64; x += 3) {
                int bx = tile.originX() + x, bz = tile.originZ() + z;
                int ground = w.groundHeight(bx, bz);
                long top = tile.spans[tile.first(x, z)];
                int i = 0;
                while (!TestWorld.state(tile.spans[tile.first(x, z) + i]).getFluidState().isEmpty()) i++;
                long floor = tile.spans[tile.first(x, z) + i];
                assertTrue(Math.abs(Span.top(floor) - ground) <= 1, "ground at " + bx + "," + bz);
                if (ground < 63) {
                    sea++;
                    assertTrue(TestWorld.state(top).is(Blocks.WATER));
                    assertEquals(63, Span.top(top));
                    assertEquals(Math.max(0, 15 - (63 - Span.top(floor))), Span.sky(floor));
                } else {
                    land++;
                    BlockState surface = TestWorld.state(top);
                    assertTrue(surface.is(Blocks.GRASS_BLOCK) || surface.is(Blocks.SAND) || surface.is(Blocks.SNOW_BLOCK)
                            || surface.is(Blocks.SNOW), "surface at " + bx + "," + bz);
                    assertEquals(15, Span.sky(top));
                }
            }
        }
        assertTrue(land > 0 && sea > 0, land + " land, " + sea + " sea");
        assertTrue(tile.complete);
    }

    @Test
    void previewIsIncomplete() {
        NoiseTerrain terrain = w.terrain(false);
        assertFalse(terrain.generate(3, 0, 0, true).complete);
        assertTrue(terrain.generate(3, 0, 0, false).complete);
    }
}
