// Stand-in for Minecraft's MultiNoiseBiomeSource: biomes placed at climate points, nearest point wins.
package net.minecraft.world.level.biome;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;

public class MultiNoiseBiomeSource extends BiomeSource {
    private final Climate.ParameterList<Holder<Biome>> parameters;

    public MultiNoiseBiomeSource(Climate.ParameterList<Holder<Biome>> parameters) { this.parameters = parameters; }

    private Climate.ParameterList<Holder<Biome>> parameters() { return parameters; }

    @Override
    public Set<Holder<Biome>> possibleBiomes() {
        Set<Holder<Biome>> biomes = new LinkedHashSet<>();
        for (Climate.Leaf<Holder<Biome>> leaf : parameters().values()) biomes.add(leaf.value());
        return biomes;
    }

    public Holder<Biome> getNoiseBiome(Climate.TargetPoint target) { return parameters().findValue(target); }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        return getNoiseBiome(sampler.sample(QuartPos.toBlock(quartX), QuartPos.toBlock(quartY), QuartPos.toBlock(quartZ)));
    }
}
