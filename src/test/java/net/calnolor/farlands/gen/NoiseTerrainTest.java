/*
 * Compares NoiseTerrain tiles with the generator they come from, on the shared TestWorld. At a
 * coast, ground tops must track the base height and water must fill to 63. Tunnels breaking the
 * surface stay open in level 0 tiles but not in level 2. Frozen oceans get an ice cap and
 * icebergs. A failing surface rule leaves default blocks and an incomplete tile, and preview tiles
 * are incomplete. The carved helper rebuilds the carving mask so the ground check can skip columns
 * a carver cut into.
 */
package net.calnolor.farlands.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.calnolor.farlands.lod.LodTile;
import net.calnolor.farlands.lod.Span;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

import org.junit.jupiter.api.Test;

class NoiseTerrainTest {
    private final TestWorld w = TestWorld.get();

    @Test
    void noiseTileHasGroundAtTheDensityHeightAndSeaBelowSeaLevel() {
        // A coast tile guarantees that both the land and the sea branches below are exercised.
        int[] coast = w.coastTile();
        LodTile tile = w.terrain(false).generate(0, coast[0], coast[1]);
        int land = 0, sea = 0;
        for (int z = 0; z < 64; z++) {
            for (int x = 0; x < 64; x++) {
                int bx = tile.originX() + x, bz = tile.originZ() + z;
                int i = tile.first(x, z);
                long top = tile.spans[i];
                while (!TestWorld.state(tile.spans[i]).getFluidState().isEmpty()) i++;
                long floor = tile.spans[i];
                // Only every third column in each direction is checked, and none whose floor a
                // carver has cut.
                if (x % 3 != 0 || z % 3 != 0 || carved(bx, Span.top(floor), bz)) continue;
                int ground = w.groundHeight(bx, bz);
                // The floor may differ from the generator's base height by one block.
                assertTrue(Math.abs(Span.top(floor) - ground) <= 1, "ground at " + bx + "," + bz);
                if (ground < 63) {
                    sea++;
                    assertTrue(TestWorld.state(top).is(Blocks.WATER));
                    assertEquals(63, Span.top(top));
                    // Sky light under water drops one per block below 63 from 15. A floor at 60
                    // gets 15 - 3 = 12, and any floor at 48 or lower gets 0.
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
        // The tile is only marked complete when every stage succeeded, as the broken-rules case
        // shows.
        assertTrue(tile.complete);
    }

    private final BiomeResolver biomes = w.generator.getBiomeSource().createCachingResolver(w.world.randomState);
    private final Carving carving = new Carving(w.generator, new WorldGenerationContext(w.generator, w.level),
            TestWorld.SEED, w.generator.getBiomeSource().possibleBiomes());

    private boolean carved(int x, int y, int z) {
        // The mask belongs to chunk (x >> 4, z >> 4). Its biome is sampled at the chunk's corner
        // quart at quart y 0, and a null mask means nothing was carved.
        Carving.Mask mask = carving.mask(x >> 4, z >> 4, chunk -> biomes.getNoiseBiome(
                QuartPos.fromBlock(chunk.getMinBlockX()), 0, QuartPos.fromBlock(chunk.getMinBlockZ())));
        return mask != null && mask.carved(x, y, z);
    }

    @Test
    void tunnelsThroughTheGroundAreLeftOpenNearby() {
        // Scans row z = 8 every third block for a land column above sea level whose three blocks
        // under the ground are all carved.
        for (int x = 0; x < 4096; x += 3) {
            int ground = w.groundHeight(x, 8);
            if (ground > 63 && carved(x, ground - 1, 8) && carved(x, ground - 2, 8) && carved(x, ground - 3, 8)) {
                LodTile tile = w.terrain(false).generate(0, Math.floorDiv(x, 64), 0);
                // In the level 0 tile the top must sit at ground - 2 or lower, so the tunnel mouth
                // is left open.
                assertTrue(Span.top(tile.spans[tile.first(Math.floorMod(x, 64), 8)]) <= ground - 2);
                // far tiles are not carved
                LodTile far = w.terrain(false).generate(2, Math.floorDiv(x, 256), 0);
                // The far tile keeps its top within 8 blocks of the uncarved ground.
                assertTrue(far.topY(Math.floorMod(x, 256) / 4, 2) >= ground - 8);
                return;
            }
        }
        throw new AssertionError("no tunnel reaches the ground");
    }

    @Test
    void frozenOceansFreezeOverAndRaiseIcebergs() {
        int[] frozen = w.tileIn(Biomes.FROZEN_OCEAN);
        LodTile tile = w.terrain(false).generate(0, frozen[0], frozen[1]);
        boolean capped = false, berg = false;
        for (int z = 0; z < 64; z++) {
            for (int x = 0; x < 64; x++) {
                long top = tile.spans[tile.first(x, z)];
                // An ice top at 63 means the sea surface is frozen over.
                capped |= TestWorld.state(top).is(Blocks.ICE) && Span.top(top) == 63;
                for (int i = 0; i < tile.count(x, z); i++) {
                    long span = tile.spans[tile.first(x, z) + i];
                    // Any packed ice span rising above 63 counts as an iceberg.
                    berg |= TestWorld.state(span).is(Blocks.PACKED_ICE) && Span.top(span) > 63;
                }
            }
        }
        assertTrue(capped && berg, capped + " capped, " + berg + " iceberg");
    }

    @Test
    void brokenMaterialRulesLeaveTheDefaultBlockAndAnIncompleteTile() {
        NoiseGeneratorSettings settings = w.generator.generatorSettings().value();
        // The settings are copied unchanged except for the surface rule, which throws as soon as
        // it is used.
        NoiseGeneratorSettings broken = new NoiseGeneratorSettings(settings.noiseSettings(), settings.defaultBlock(),
                settings.defaultFluid(), settings.noiseRouter(), Holder.direct(context -> {
                    throw new IllegalStateException("rule fails");
                }), settings.seaLevel());
        NoiseBasedChunkGenerator generator = new NoiseBasedChunkGenerator(w.generator.getBiomeSource(), Holder.direct(broken));
        int[] coast = w.coastTile();
        LodTile tile = new NoiseTerrain(w.world, generator, w.ids, null).generate(0, coast[0], coast[1]);
        assertFalse(tile.complete);
        for (int x = 0; x < 64; x++) {
            long top = tile.spans[tile.first(x, 0)];
            // Along row z = 0 every top is the default block, stone, or water.
            assertTrue(TestWorld.state(top).is(Blocks.STONE) || TestWorld.state(top).is(Blocks.WATER));
        }
    }

    @Test
    void previewIsIncomplete() {
        NoiseTerrain terrain = w.terrain(false);
        // The same tile is generated twice; only the preview flag differs, and only the preview is
        // incomplete.
        assertFalse(terrain.generate(3, 0, 0, true).complete);
        assertTrue(terrain.generate(3, 0, 0, false).complete);
    }
}
