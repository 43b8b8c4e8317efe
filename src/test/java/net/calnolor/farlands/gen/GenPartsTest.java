/*
 * Checks four small generation helpers directly, without a world. ZoomBiomes must pick the same
 * parent quart from a reused instance as from a fresh one. PrefillBuffers hands out buffers only
 * while a pool is open. Carving.Mask ignores writes outside its height range and wraps columns,
 * and SurfaceColumn layers placed blocks over a surface and a fluid. Each test builds its own
 * objects, except that PrefillBuffers.take is static and answers from whichever pool is open at
 * the time.
 */
package net.calnolor.farlands.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;

import org.junit.jupiter.api.Test;

class GenPartsTest {
    @Test
    void zoomCacheAnswersLikeAFreshZoomAndPicksANeighbouringParent() {
        // The resolver records the last quart it was asked for, so each getBiome call can be
        // judged by what it delegated.
        int[] asked = new int[3];
        Holder<Biome> any = Holder.direct(null);
        BiomeResolver cells = (qx, qy, qz) -> {
            asked[0] = qx;
            asked[1] = qy;
            asked[2] = qz;
            return any;
        };
        // This instance is reused for all 600 calls so its cache fills and collides. Each
        // comparison is against a fresh ZoomBiomes with the same seed 42.
        ZoomBiomes shared = new ZoomBiomes(cells, 42L);
        // parents 512 cells apart share cache slots often; each point is asked twice, between others
        for (int round = 0; round < 2; round++) {
            for (int i = 0; i < 300; i++) {
                // x steps 2053 and z steps -4099 per point, spreading the points widely. y is (i *
                // 7) % 300 - 64, so it stays within -64..235.
                int x = i * 2053 - 300_000, y = (i * 7) % 300 - 64, z = -i * 4099 + 7;
                shared.getBiome(x, y, z);
                // The fresh instance's call below overwrites asked, so the shared result is copied
                // first.
                int[] got = asked.clone();
                new ZoomBiomes(cells, 42L).getBiome(x, y, z);
                assertEquals(java.util.List.of(got[0], got[1], got[2]), java.util.List.of(asked[0], asked[1], asked[2]));
                // Shift binds looser than minus, so this is (x - 2) >> 2. For x = -300000 that is
                // -75001, and the parent must then be -75001 or -75000.
                assertTrue(got[0] - (x - 2 >> 2) <= 1 && got[0] >= x - 2 >> 2);
                assertTrue(got[1] - (y - 2 >> 2) <= 1 && got[1] >= y - 2 >> 2);
                assertTrue(got[2] - (z - 2 >> 2) <= 1 && got[2] >= z - 2 >> 2);
            }
        }
    }

    @Test
    void prefillBuffersServeOnlyAnOpenPoolBestFitFirst() {
        // No pool has been opened yet, so there is nothing to take.
        assertNull(PrefillBuffers.take(10));
        PrefillBuffers pool = new PrefillBuffers(64);
        pool.open();
        DensityBuffer small = PrefillBuffers.take(10);
        DensityBuffer large = PrefillBuffers.take(100);
        // A request for 10 gets the pool's 64-capacity buffer, while 100 exceeds it and gets a
        // buffer of exactly 100.
        assertEquals(java.util.List.of(64, 100), java.util.List.of(small.capacity(), large.capacity()));
        // The write lets the later reuse show whether the buffer is cleared.
        small.set(3, 7f);
        pool.close();
        assertNull(PrefillBuffers.take(1));
        pool.open();
        DensityBuffer again = PrefillBuffers.take(50);
        // Both 64 and 100 fit a request for 50; the smaller one, the first buffer, is chosen.
        assertSame(small, again);
        assertEquals(0f, again.get(3));
        pool.close();
    }

    @Test
    void carvingMaskKeepsItsRangeAndWrapsColumns() {
        // The range is taken from the constructor arguments. Heights 313 and -64 lie just outside
        // it, so those carves are dropped and the mask stays empty.
        Carving.Mask mask = new Carving.Mask(-63, 312);
        mask.carve(0, 313, 0);
        mask.carve(0, -64, 0);
        assertTrue(mask.empty());
        mask.carve(17, 200, -3);
        assertFalse(mask.empty());
        // Columns wrap modulo 16: x 17 becomes 1 and z -3 becomes 13, so the carve at (17, 200,
        // -3) reads back at (1, 200, 13).
        assertTrue(mask.carved(1, 200, 13));
        assertFalse(mask.carved(1, 201, 13));
        // y 400 is outside the range, so it reads as not carved even in a carved column.
        assertFalse(mask.carved(17, 400, -3));
    }

    @Test
    void surfaceColumnReadsPlacedThenSurfaceThenFluid() {
        SurfaceColumn column = new SurfaceColumn(-64, 384);
        // With surface 50 and fluid level 63, y 49 reads stone, 50 reads water, and 63 is already
        // air.
        column.reset(50, 63, Blocks.STONE.defaultBlockState(), Blocks.WATER.defaultBlockState());
        assertTrue(column.getBlock(49).is(Blocks.STONE));
        assertTrue(column.getBlock(50).is(Blocks.WATER));
        assertTrue(column.getBlock(63).isAir());
        column.setBlock(70, Blocks.ICE.defaultBlockState());
        // The column spans -64 up to -64 + 384 = 320, so y 400 is ignored and high stays at 70.
        column.setBlock(400, Blocks.ICE.defaultBlockState());
        assertTrue(column.getBlock(70).is(Blocks.ICE));
        assertEquals(70, column.high());
        // A fluid level of Integer.MIN_VALUE means no water, so y 55 reads air. The reset also
        // drops the placed ice and clears changed.
        column.reset(50, Integer.MIN_VALUE, Blocks.STONE.defaultBlockState(), Blocks.WATER.defaultBlockState());
        assertFalse(column.changed());
        assertTrue(column.getBlock(70).isAir());
        assertTrue(column.getBlock(55).isAir());
    }
}
