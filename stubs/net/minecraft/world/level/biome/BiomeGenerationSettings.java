// Stand-in for Minecraft's BiomeGenerationSettings: a biome's placed features per decoration step, and its carvers.
package net.minecraft.world.level.biome;

import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.RegistryCodecs;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.mojang.serialization.MapCodec;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.carver.WorldCarver;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public final class BiomeGenerationSettings {
    public static final MapCodec<BiomeGenerationSettings> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            RegistryCodecs.homogeneousList(Registries.PLACED_FEATURE, PlacedFeature.DIRECT_CODEC).listOf().fieldOf("features")
                    .forGetter((BiomeGenerationSettings s) -> s.features),
            RegistryFileCodec.create(Registries.CARVER, WorldCarver.DIRECT_CODEC).listOf().fieldOf("carvers")
                    .forGetter((BiomeGenerationSettings s) -> s.carvers)).apply(i, BiomeGenerationSettings::new));

    private final List<HolderSet<PlacedFeature>> features;
    private final List<Holder<WorldCarver>> carvers;
    private final Set<PlacedFeature> all = new HashSet<>();

    public BiomeGenerationSettings(List<HolderSet<PlacedFeature>> features, List<Holder<WorldCarver>> carvers) {
        this.features = features;
        this.carvers = carvers;
        // The feature set is filled at construction, so every holder must already be bound here;
        // Minecraft builds this set lazily on first use.
        for (HolderSet<PlacedFeature> step : features) for (Holder<PlacedFeature> feature : step) all.add(feature.value());
    }

    public List<HolderSet<PlacedFeature>> features() { return features; }

    public Iterable<Holder<WorldCarver>> getCarvers() { return carvers; }

    public boolean hasFeature(PlacedFeature feature) { return all.contains(feature); }
}
