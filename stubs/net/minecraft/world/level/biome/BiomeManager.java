// Stand-in for Minecraft's BiomeManager: block biomes from quart biomes (each block takes its quart's biome).
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.levelgen.RandomSupport;

public class BiomeManager {
    private final BiomeResolver resolver;
    private final long seed;

    public BiomeManager(BiomeResolver resolver, long seed) {
        this.resolver = resolver;
        this.seed = seed;
    }

    public static long obfuscateSeed(long seed) { return RandomSupport.mix(seed); }

    public Holder<Biome> getBiome(BlockPos pos) { return getBiome(pos.getX(), pos.getY(), pos.getZ()); }

    /**
     * The seed takes no part here; Minecraft picks among the neighbouring quarts with seeded
     * jitter.
     */
    public Holder<Biome> getBiome(int x, int y, int z) {
        return resolver.getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z));
    }

    public Holder<Biome> getNoiseBiomeAtQuart(int quartX, int quartY, int quartZ) {
        return resolver.getNoiseBiome(quartX, quartY, quartZ);
    }
}
