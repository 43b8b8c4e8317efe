// Stand-in for Minecraft's BiomeSource: the biome of each quart cell, from the climate.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

public abstract class BiomeSource {
    public static final Codec<BiomeSource> CODEC = Codec.STRING.dispatch("type",
            s -> s instanceof MultiNoiseBiomeSource ? "multi_noise" : s instanceof FixedBiomeSource ? "fixed" : null,
            type -> switch (type) {
                case "multi_noise" -> MultiNoiseBiomeSource.CODEC;
                case "fixed" -> FixedBiomeSource.CODEC;
                // Only these two type names decode here, any other yields a null codec; Minecraft
                // looks the type up in its biome source registry.
                default -> null;
            });

    public abstract Set<Holder<Biome>> possibleBiomes();

    public abstract Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler);

    public BiomeResolver createResolver(Climate.Sampler sampler) {
        return (x, y, z) -> getNoiseBiome(x, y, z, sampler);
    }

    /** A resolver for one thread, remembering each cell it answered. */
    public BiomeResolver createCachingResolver(RandomState random) {
        Climate.Sampler sampler = random.createClimateSampler(SamplerContext.builder().enableCaches().build());
        Long2ObjectOpenHashMap<Holder<Biome>> cache = new Long2ObjectOpenHashMap<>();
        return (x, y, z) -> cache.computeIfAbsent(BlockPos.asLong(x, y, z), key -> getNoiseBiome(x, y, z, sampler));
    }
}
