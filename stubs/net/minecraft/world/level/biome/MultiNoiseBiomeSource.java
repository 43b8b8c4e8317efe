// Stand-in for Minecraft's MultiNoiseBiomeSource: biomes placed at climate points, nearest point wins.
package net.minecraft.world.level.biome;

import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.core.registries.Registries;
import java.util.List;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.Codec;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;

public class MultiNoiseBiomeSource extends BiomeSource {
    private final Climate.ParameterList<Holder<Biome>> parameters;

    /** Each climate point as its six quantised values, with its biome. */
    static final MapCodec<MultiNoiseBiomeSource> CODEC = RecordCodecBuilder.<Climate.Leaf<Holder<Biome>>>create(i -> i.group(
            Codec.LONG.listOf().xmap(p -> new Climate.TargetPoint(p.get(0), p.get(1), p.get(2), p.get(3), p.get(4), p.get(5)),
                    (Climate.TargetPoint p) -> List.of(p.temperature(), p.humidity(), p.continentalness(), p.erosion(), p.depth(), p.weirdness()))
                    .fieldOf("parameters").forGetter(Climate.Leaf::point),
            RegistryFileCodec.create(Registries.BIOME, Biome.DIRECT_CODEC).fieldOf("biome").forGetter(Climate.Leaf::value))
            .apply(i, Climate.Leaf::new)).listOf().fieldOf("biomes")
            .xmap(leaves -> new MultiNoiseBiomeSource(new Climate.ParameterList<>(leaves)), s -> s.parameters.values());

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
        // Converts the quart coordinates to block coordinates before calling sample, whereas
        // Minecraft's Climate.Sampler.sample takes quart coordinates and converts them itself.
        return getNoiseBiome(sampler.sample(QuartPos.toBlock(quartX), QuartPos.toBlock(quartY), QuartPos.toBlock(quartZ)));
    }
}
