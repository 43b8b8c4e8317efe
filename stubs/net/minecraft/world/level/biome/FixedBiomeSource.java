// Stand-in for Minecraft's FixedBiomeSource: one biome everywhere.
package net.minecraft.world.level.biome;

import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.core.registries.Registries;
import com.mojang.serialization.MapCodec;
import java.util.Set;

import net.minecraft.core.Holder;

public class FixedBiomeSource extends BiomeSource {
    private final Holder<Biome> biome;

    static final MapCodec<FixedBiomeSource> CODEC = RegistryFileCodec.create(Registries.BIOME, Biome.DIRECT_CODEC).fieldOf("biome")
            .xmap(FixedBiomeSource::new, s -> s.biome);

    public FixedBiomeSource(Holder<Biome> biome) { this.biome = biome; }

    @Override public Set<Holder<Biome>> possibleBiomes() { return Set.of(biome); }

    @Override public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) { return biome; }
}
