// Stand-in bootstrap of the stand-in world's worldgen data: noises, placed features (a tree, a plant), biomes over
// climate, no structures, and the overworld noise generator. Plays the part of the game's built-in data packs.
package net.minecraft.data.worldgen;

import net.minecraft.world.level.levelgen.material.MaterialRules;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouterData;
import net.minecraft.world.level.levelgen.carver.CaveWorldCarver;
import net.minecraft.world.level.levelgen.carver.WorldCarver;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.PlantFeature;
import net.minecraft.world.level.levelgen.feature.TreeFeature;
import net.minecraft.world.level.levelgen.placement.CountPlacement;
import net.minecraft.world.level.levelgen.placement.HeightmapPlacement;
import net.minecraft.world.level.levelgen.placement.InSquarePlacement;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;
import net.minecraft.world.level.levelgen.placement.RarityFilter;

public final class WorldgenBootstrap {
    public static final ResourceKey<PlacedFeature> TREES_FOREST = placed("trees_forest");
    public static final ResourceKey<PlacedFeature> TREES_PLAINS = placed("trees_plains");
    public static final ResourceKey<PlacedFeature> PATCH_GRASS = placed("patch_grass");

    private static RegistryAccess.Frozen registries;

    private WorldgenBootstrap() {}

    private static ResourceKey<PlacedFeature> placed(String name) {
        return ResourceKey.create(Registries.PLACED_FEATURE, Identifier.withDefaultNamespace(name));
    }

    /** The built-in registries of the stand-in world, built once. */
    public static synchronized RegistryAccess.Frozen registries() {
        if (registries != null) return registries;
        Map<ResourceKey<?>, Registry<?>> all = new LinkedHashMap<>();
        var noises = new Registry<>(Registries.NOISE);
        NoiseRouterData.bootstrapNoises(noises);
        var features = new Registry<>(Registries.PLACED_FEATURE);
        // The tree, the plant and the caves are direct holders that sit in no registry, unlike the
        // game, where placed features and biomes refer to configured features and carvers held in
        // their own registries.
        Holder<Feature<?, ?>> tree = Holder.direct(new TreeFeature());
        Holder<Feature<?, ?>> plant = Holder.direct(new PlantFeature());
        PlacementModifier square = new InSquarePlacement();
        PlacementModifier ground = new HeightmapPlacement(Heightmap.Types.WORLD_SURFACE_WG);
        var forestTrees = features.register(TREES_FOREST, new PlacedFeature(tree, List.of(new CountPlacement(6), square, ground)));
        var plainsTrees = features.register(TREES_PLAINS, new PlacedFeature(tree, List.of(new RarityFilter(16), square, ground)));
        var grass = features.register(PATCH_GRASS, new PlacedFeature(plant, List.of(new CountPlacement(3), square, ground)));
        Holder<WorldCarver> caves = Holder.direct(new CaveWorldCarver(7));

        var biomes = new Registry<>(Registries.BIOME);
        List<Climate.Leaf<Holder<Biome>>> points = new ArrayList<>();
        biome(biomes, points, Biomes.PLAINS, 0.8f, 0.2f, -0.2f, 0.3f, List.of(caves), plainsTrees, grass);
        biome(biomes, points, Biomes.FOREST, 0.7f, 0.2f, 0.4f, 0.3f, List.of(caves), forestTrees, grass);
        biome(biomes, points, Biomes.DESERT, 2.0f, 0.8f, -0.5f, 0.3f, List.of(caves));
        biome(biomes, points, Biomes.SNOWY_PLAINS, 0.0f, -0.7f, 0.0f, 0.3f, List.of(caves), plainsTrees);
        biome(biomes, points, Biomes.OCEAN, 0.5f, 0.2f, 0.0f, -0.5f, List.of());
        biome(biomes, points, Biomes.FROZEN_OCEAN, 0.0f, -0.7f, 0.0f, -0.5f, List.of());
        biome(biomes, points, Biomes.DEEP_FROZEN_OCEAN, 0.0f, -0.7f, 0.0f, -0.9f, List.of());
        PARAMETERS = new Climate.ParameterList<>(points);

        // Built in, as the game's material rules are: both sides know them, settings name them by id.
        var rules = new Registry<>(Registries.MATERIAL_RULE);
        rules.register(MaterialRules.OVERWORLD, MaterialRules.overworld());
        all.put(Registries.MATERIAL_RULE, rules);
        all.put(Registries.NOISE, noises);
        all.put(Registries.PLACED_FEATURE, features);
        all.put(Registries.BIOME, biomes);
        all.put(Registries.STRUCTURE, new Registry<>(Registries.STRUCTURE));
        all.put(Registries.STRUCTURE_SET, new Registry<>(Registries.STRUCTURE_SET));
        registries = new RegistryAccess(all).freeze();
        return registries;
    }

    private static Climate.ParameterList<Holder<Biome>> PARAMETERS;

    @SafeVarargs
    private static void biome(Registry<Biome> biomes, List<Climate.Leaf<Holder<Biome>>> points, ResourceKey<Biome> key,
            float temperature, float climateTemperature, float humidity, float continentalness,
            List<Holder<WorldCarver>> carvers, Holder<PlacedFeature>... vegetation) {
        List<HolderSet<PlacedFeature>> steps = new ArrayList<>();
        for (GenerationStep.Decoration step : GenerationStep.Decoration.values()) {
            steps.add(step == GenerationStep.Decoration.VEGETAL_DECORATION ? HolderSet.direct(vegetation) : HolderSet.direct());
        }
        Holder<Biome> holder = biomes.register(key, new Biome(temperature, new BiomeGenerationSettings(steps, carvers)));
        points.add(new Climate.Leaf<>(Climate.target(climateTemperature, humidity, continentalness, 0, 0, 0), holder));
    }

    /** The stand-in overworld: biomes over climate, hills, valleys, sea and caves from the noise router. */
    public static NoiseBasedChunkGenerator overworld() {
        registries();
        return new NoiseBasedChunkGenerator(new MultiNoiseBiomeSource(PARAMETERS), Holder.direct(NoiseGeneratorSettings.overworld()));
    }

    /** The same overworld over the biomes of other (for example loaded) registries, by biome key. */
    public static NoiseBasedChunkGenerator overworld(HolderGetter<Biome> biomes) {
        registries();
        List<Climate.Leaf<Holder<Biome>>> points = PARAMETERS.values().stream()
                .map(leaf -> new Climate.Leaf<Holder<Biome>>(leaf.point(), biomes.getOrThrow(leaf.value().unwrapKey().orElseThrow()))).toList();
        return new NoiseBasedChunkGenerator(new MultiNoiseBiomeSource(new Climate.ParameterList<>(points)), Holder.direct(NoiseGeneratorSettings.overworld()));
    }
}
