/*
 * Checks SurfaceBiomes and BiomeGrid on the shared TestWorld. Computed surface quart heights must
 * lie near the ground, with biomes matching the biome source there. SurfaceBiomes.create must
 * refuse a flat level that has no noise generator. BiomeGrid.layout and index are checked against
 * worked numbers. Biomes supplied through GenWorld.serverBiomes must override the locally computed
 * ones in a generated tile.
 */
package net.calnolor.farlands.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Proxy;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.calnolor.farlands.lod.LodTile;
import net.calnolor.farlands.lod.Span;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.FlatLevelSource;

import org.junit.jupiter.api.Test;

class SurfaceBiomesTest {
    private final TestWorld w = TestWorld.get();

    @Test
    void surfaceBiomesAreTheSourceBiomesAtTheSurfaceQuart() {
        int[] coast = w.coastTile();
        BiomeGrid.Layout layout = BiomeGrid.layout(0, coast[0], coast[1]);
        SurfaceBiomes.Result result = SurfaceBiomes.create(w.level).compute(layout);
        BiomeResolver source = w.generator.getBiomeSource().createCachingResolver(w.world.randomState);
        // Every fifth row and column of the grid is sampled.
        for (int row = 0; row < layout.size(); row += 5) {
            for (int col = 0; col < layout.size(); col += 5) {
                // Samples are stored row by row, so index i is row * size + col.
                int qx = layout.originQX() + col, qz = layout.originQZ() + row, i = row * layout.size() + col;
                // The base height in blocks is shifted right by 2 to become a quart height.
                int ground = w.groundHeight(qx * 4, qz * 4) >> 2;
                // The surface quart may sit up to two quarts from the ground quart.
                assertTrue(Math.abs(result.quartY()[i] - ground) <= 2, "quart " + qx + "," + qz);
                assertEquals(source.getNoiseBiome(qx, result.quartY()[i], qz), result.biomes()[i]);
            }
        }
    }

    @Test
    void noSurfaceBiomesWithoutANoiseGenerator() {
        MinecraftServer server = new MinecraftServer(null, null, null, null, Optional.empty(), Proxy.NO_PROXY, null, null,
                null, true, null);
        Holder<Biome> plains = w.world.registries.lookupOrThrow(Registries.BIOME).get(Biomes.PLAINS).orElseThrow();
        ServerLevel flat = new ServerLevel(server, null, null, null, null, new LevelStem(DimensionType.OVERWORLD,
                new FlatLevelSource(new FixedBiomeSource(plains), List.of(Blocks.STONE.defaultBlockState()))),
                false, 1L, null, false);
        assertNull(SurfaceBiomes.create(flat));
        assertNotNull(SurfaceBiomes.create(w.level));
    }

    @Test
    void gridIndexRoundsToTheNearestSampleAndRejectsOutside() {
        BiomeGrid.Layout near = BiomeGrid.layout(1, 2, -1);
        // For the level 1 tile (2, -1) the origin is at quart 2 * 32 - 8 = 56, -32 - 8 = -40, with
        // samples one quart apart and 48 per side.
        assertEquals(new BiomeGrid.Layout(2 * 32 - 8, -32 - 8, 1, 48), near);
        BiomeGrid.Layout far = BiomeGrid.layout(4, 1, 0);
        // 66 samples 16 blocks (4 quarts) apart from one step before the tile
        assertEquals(new BiomeGrid.Layout((1024 - 16) >> 2, -16 >> 2, 4, 66), far);
        BiomeGrid grid = new BiomeGrid(far, new Holder[66 * 66], new int[66 * 66]);
        // An offset of 13 quarts is 3.25 samples and rounds down to column 3 of row 1, giving 66 +
        // 3 = 69.
        assertEquals(66 + 3, grid.index(far.originQX() + 3 * 4 + 1, far.originQZ() + 4));
        // An offset of 14 quarts is 3.5 samples and rounds up to column 4.
        assertEquals(66 + 4, grid.index(far.originQX() + 3 * 4 + 2, far.originQZ() + 4));
        // Three quarts before the origin rounds to column -1, which is outside the grid.
        assertEquals(-1, grid.index(far.originQX() - 3, far.originQZ()));
        // 66 * 4 quarts along is column 66, one past the last column, 65.
        assertEquals(-1, grid.index(far.originQX() + 66 * 4, far.originQZ()));
    }

    @Test
    void serverBiomesWinAtTheSurface() {
        GenWorld world = GenWorld.of(w.level);
        SurfaceBiomes surface = SurfaceBiomes.create(w.level);
        Holder<Biome> desert = w.world.registries.lookupOrThrow(Registries.BIOME).get(Biomes.DESERT).orElseThrow();
        int[] requested = new int[3];
        // The hook records what it was asked for and answers with the locally computed grid, but
        // with every biome replaced by desert.
        world.serverBiomes = (level, tx, tz) -> {
            requested[0] = level;
            requested[1] = tx;
            requested[2] = tz;
            BiomeGrid.Layout layout = BiomeGrid.layout(level, tx, tz);
            SurfaceBiomes.Result found = surface.compute(layout);
            // The clone keeps the desert fill out of the array that found returned.
            Holder<Biome>[] biomes = found.biomes().clone();
            java.util.Arrays.fill(biomes, desert);
            return CompletableFuture.completedFuture(new BiomeGrid(layout, biomes, found.quartY()));
        };
        int[] coast = w.coastTile();
        LodTile tile = new NoiseTerrain(world, w.generator, w.ids, null).generate(0, coast[0], coast[1]);
        // Generation asked the server for exactly the tile being built: level 0 at the coast tile.
        assertEquals(List.of(0, coast[0], coast[1]), List.of(requested[0], requested[1], requested[2]));
        int deserts = 0;
        for (int z = 0; z < 64; z++) {
            for (int x = 0; x < 64; x++) {
                if (Span.biome(tile.spans[tile.first(x, z)]) == w.id(Biomes.DESERT)) deserts++;
            }
        }
        // 64 * 64 * 9 / 10 is 3686, so more than 3686 of the 4096 top spans must be desert.
        assertTrue(deserts > 64 * 64 * 9 / 10, deserts + " desert columns");
        assertTrue(tile.complete);
    }
}
