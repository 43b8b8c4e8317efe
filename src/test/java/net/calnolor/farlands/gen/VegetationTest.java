/*
 * Exercises Vegetation and the FeatureStamper inside NoiseTerrain on the first forest tile
 * TestWorld finds. Real features at level 0 must leave logs standing on dirt and mark touched
 * cells and the chunks each feature ran in. Level 3 tiles gain stamped trees only when vegetation
 * is on. Stamping must return the bare tile when every cell is touched or every chunk was
 * generated for real. The catalog warm-up must find forest near the origin and build it on
 * request.
 */
package net.calnolor.farlands.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;

import net.calnolor.farlands.lod.LodTile;
import net.calnolor.farlands.lod.Span;
import net.minecraft.data.worldgen.WorldgenBootstrap;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

import org.junit.jupiter.api.Test;

class VegetationTest {
    private final TestWorld w = TestWorld.get();

    @Test
    void realFeaturesAtLevelZeroStandAsLogAndLeafSpansOnTheGround() {
        int[] forest = w.tileIn(Biomes.FOREST);
        LodTile bare = w.terrain(false).generate(0, forest[0], forest[1]);
        Vegetation vegetation = Vegetation.create(w.world, w.generator, w.generator.generatorSettings().value().defaultBlock());
        BiomeManager biomes = new BiomeManager(w.generator.getBiomeSource().createCachingResolver(w.world.randomState), 0L);
        // Decoration starts from the bare tile with its corner one block before the tile's origin,
        // and the filter admits every feature in every biome.
        Vegetation.RealResult real = vegetation.decorateReal(bare, bare.originX() - 1, bare.originZ() - 1, 1, biomes,
                (feature, biome, x, z) -> true);
        LodTile tile = real.tile();
        int trunks = 0;
        for (int z = 0; z < 64; z++) {
            for (int x = 0; x < 64; x++) {
                int from = tile.first(x, z);
                // Stopping one short guarantees a span below each log to check.
                for (int i = 0; i + 1 < tile.count(x, z); i++) {
                    if (TestWorld.state(tile.spans[from + i]).is(Blocks.OAK_LOG)) {
                        // the trunk stands on the dirt the tree left under it
                        assertTrue(TestWorld.state(tile.spans[from + i + 1]).is(Blocks.DIRT));
                        // The log's bottom meets the dirt's top, with no gap between the two
                        // spans.
                        assertEquals(Span.top(tile.spans[from + i + 1]), Span.bottom(tile.spans[from + i]));
                        assertTrue(real.touched()[LodTile.cell(x, z)]);
                        trunks++;
                    }
                }
            }
        }
        assertTrue(trunks > 0);
        assertTrue(TestWorld.holds(tile, Blocks.OAK_LEAVES));
        var trees = w.world.registries.lookupOrThrow(Registries.PLACED_FEATURE).get(WorldgenBootstrap.TREES_FOREST).orElseThrow();
        // The chunks where the forest tree feature ran are recorded under that feature.
        assertFalse(real.realChunks().get(trees.value()).isEmpty());
    }

    @Test
    void farTilesGetStampedTrees() {
        int[] forest = w.tileIn(Biomes.FOREST);
        // A level 3 tile spans 8 level 0 tiles per side, so the forest tile's index is
        // floor-divided by 8.
        int tx = Math.floorDiv(forest[0], 8), tz = Math.floorDiv(forest[1], 8);
        assertFalse(TestWorld.holds(w.terrain(false).generate(3, tx, tz), Blocks.OAK_LEAVES));
        LodTile tile = w.terrain(true).generate(3, tx, tz);
        assertTrue(TestWorld.holds(tile, Blocks.OAK_LEAVES));
        assertTrue(TestWorld.holds(tile, Blocks.OAK_LOG));
    }

    @Test
    void stampsLeaveTouchedCellsAndChunksGeneratedForRealAlone() throws ReflectiveOperationException {
        int[] forest = w.tileIn(Biomes.FOREST);
        LodTile bare = w.terrain(false).generate(0, forest[0], forest[1]);
        Field field = NoiseTerrain.class.getDeclaredField("stamper");
        field.setAccessible(true);
        // The stamper is private, so it is read by reflection from a vegetation-enabled terrain.
        FeatureStamper stamper = (FeatureStamper) field.get(w.terrain(true));
        // The stamper learns from the bare tile before it stamps.
        stamper.learn(bare);
        // With neither touched cells nor real chunks given, trees are stamped.
        assertTrue(TestWorld.holds(stamper.stamp(bare, null, null), Blocks.OAK_LEAVES));
        boolean[] touched = new boolean[66 * 66];
        Arrays.fill(touched, true);
        // With all 66 * 66 cells touched, nothing is stamped and the very same tile comes back.
        assertSame(bare, stamper.stamp(bare, touched, null));
        LongOpenHashSet chunks = new LongOpenHashSet();
        // Chunks -2..5 around the tile's first chunk cover its four chunks plus two more on every
        // side.
        for (int cz = -2; cz <= 5; cz++) {
            for (int cx = -2; cx <= 5; cx++) chunks.add(ChunkPos.pack((bare.originX() >> 4) + cx, (bare.originZ() >> 4) + cz));
        }
        Map<PlacedFeature, LongOpenHashSet> real = new IdentityHashMap<>();
        // Every placed feature is marked as having run in all of those chunks, so nothing is
        // stamped.
        w.world.registries.lookupOrThrow(Registries.PLACED_FEATURE).stream().forEach(feature -> real.put(feature, chunks));
        assertSame(bare, stamper.stamp(bare, null, real));
    }

    @Test
    void catalogWarmUpBuildsTheBiomesAroundTheOrigin() {
        NoiseTerrain terrain = w.terrain(true);
        // The biome ids found around the origin at radius 4 must include forest.
        int[] biomes = terrain.catalogBiomes(4);
        int forest = w.id(Biomes.FOREST);
        assertTrue(Arrays.stream(biomes).anyMatch(b -> b == forest), Arrays.toString(biomes));
        // Finding a biome does not build it; it stays unready until buildCatalog is called.
        assertFalse(terrain.catalogReady(forest));
        terrain.buildCatalog(forest);
        assertTrue(terrain.catalogReady(forest));
        // Generation still yields a tile once the catalog holds forest.
        assertNotNull(terrain.generate(0, 0, 0));
    }
}
