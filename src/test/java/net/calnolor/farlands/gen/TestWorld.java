/*
 * Builds one ServerLevel for seed 12345 on first use and derives from it the GenWorld, its noise
 * generator and a BiomeIds over the biome registry. Every test class reuses this through get. The
 * helpers make NoiseTerrain with or without vegetation, look up biome ids and ground heights,
 * search eastward along row 0 for tiles with a biome or a coastline, and decode spans into block
 * states.
 */
package net.calnolor.farlands.gen;

import java.net.Proxy;
import java.util.Optional;

import net.calnolor.farlands.lod.LodTile;
import net.calnolor.farlands.lod.Span;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

/** The stand-in overworld for one seed, with lookups the tests share. */
final class TestWorld {
    static final long SEED = 12345L;
    /**
     * Filled on the first get and kept for the rest of the run. get is synchronized so concurrent
     * callers cannot build two.
     */
    private static TestWorld shared;

    final ServerLevel level;
    final GenWorld world;
    final NoiseBasedChunkGenerator generator;
    final BiomeIds ids;

    private TestWorld() {
        MinecraftServer server = new MinecraftServer(null, null, null, null, Optional.empty(), Proxy.NO_PROXY,
                null, null, null, true, null);
        level = new ServerLevel(server, null, null, null, null, null, false, SEED, null, false);
        world = GenWorld.of(level);
        // The cast fails with ClassCastException unless the level's generator is noise based.
        generator = (NoiseBasedChunkGenerator) world.generator;
        ids = new BiomeIds(world.registries.lookupOrThrow(Registries.BIOME));
    }

    static synchronized TestWorld get() {
        if (shared == null) shared = new TestWorld();
        return shared;
    }

    NoiseTerrain terrain(boolean vegetation) {
        // Without vegetation the terrain gets null and so places no trees. With it, Vegetation is
        // built on the generator's default block.
        return new NoiseTerrain(world, generator, ids, vegetation
                ? Vegetation.create(world, generator, generator.generatorSettings().value().defaultBlock()) : null);
    }

    int id(ResourceKey<Biome> key) {
        return ids.id(world.registries.lookupOrThrow(Registries.BIOME).get(key).orElseThrow());
    }

    int groundHeight(int x, int z) {
        // Uses the OCEAN_FLOOR_WG heightmap, which ignores water, so this is the solid ground
        // height even under the sea.
        return generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, world.randomState);
    }

    /** The first level-0 tile, walking east from the origin, whose centre lies in the biome at the surface. */
    int[] tileIn(ResourceKey<Biome> key) {
        BiomeResolver biomes = generator.getBiomeSource().createCachingResolver(world.randomState);
        for (int tx = 0; tx < 4096; tx++) {
            // Each level 0 tile is 64 blocks wide, so tile tx is centred at block tx * 64 + 32 and
            // z 32.
            int x = tx * 64 + 32, z = 32;
            // The biome is sampled at the ground or at sea level 63, whichever is higher, so ocean
            // tiles are judged at the water surface.
            Holder<Biome> biome = biomes.getNoiseBiome(x >> 2, Math.max(groundHeight(x, z), 63) >> 2, z >> 2);
            if (biome.is(key)) return new int[] {tx, 0};
        }
        throw new AssertionError("No " + key + " found");
    }

    /** The first level-0 tile, walking east from the origin, with sea at one edge and land at the other. */
    int[] coastTile() {
        for (int tx = 0; tx < 4096; tx++) {
            // The two comparisons differ only when one of blocks 4 and 60 lies below sea level and
            // the other does not.
            if (groundHeight(tx * 64 + 4, 32) < 63 != groundHeight(tx * 64 + 60, 32) < 63) return new int[] {tx, 0};
        }
        throw new AssertionError("No coast found");
    }

    static BlockState state(long span) {
        // Span.state holds a block state id, turned back into a state here.
        return Block.stateById(Span.state(span));
    }

    /** Whether some interior column of the tile holds a span of the block. */
    static boolean holds(LodTile tile, Block block) {
        // Only cells 0..63 in each direction are scanned.
        for (int z = 0; z < 64; z++) {
            for (int x = 0; x < 64; x++) {
                for (int i = 0; i < tile.count(x, z); i++) {
                    if (state(tile.spans[tile.first(x, z) + i]).is(block)) return true;
                }
            }
        }
        return false;
    }
}
