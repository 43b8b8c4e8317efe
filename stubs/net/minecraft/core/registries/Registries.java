// Stand-in for Minecraft's Registries: the keys of the registries the code looks up.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.carver.WorldCarver;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.material.MaterialRules;
import net.minecraft.world.level.levelgen.material.rule.MaterialRule;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public final class Registries {
    public static final ResourceKey<Registry<Block>> BLOCK = key("block");
    public static final ResourceKey<Registry<Biome>> BIOME = key("worldgen/biome");
    public static final ResourceKey<Registry<NormalNoise.NoiseParameters>> NOISE = key("worldgen/noise");
    public static final ResourceKey<Registry<PlacedFeature>> PLACED_FEATURE = key("worldgen/placed_feature");
    public static final ResourceKey<Registry<Structure>> STRUCTURE = key("worldgen/structure");
    public static final ResourceKey<Registry<StructureSet>> STRUCTURE_SET = key("worldgen/structure_set");
    public static final ResourceKey<Registry<Level>> DIMENSION = key("dimension");
    public static final ResourceKey<Registry<LevelStem>> LEVEL_STEM = key("dimension");
    /**
     * Keyed worldgen/configured_carver here, while Minecraft's CARVER key is worldgen/carver and
     * configured_carver belongs to CONFIGURED_CARVER.
     */
    public static final ResourceKey<Registry<WorldCarver>> CARVER = key("worldgen/configured_carver");
    /**
     * Keyed worldgen/configured_feature here, while Minecraft's FEATURE key is worldgen/feature
     * and configured_feature belongs to CONFIGURED_FEATURE.
     */
    public static final ResourceKey<Registry<Feature<?, ?>>> FEATURE = key("worldgen/configured_feature");
    public static final ResourceKey<Registry<NoiseGeneratorSettings>> NOISE_SETTINGS = key("worldgen/noise_settings");
    public static final ResourceKey<Registry<DensityFunction>> DENSITY_FUNCTION = key("worldgen/density_function");
    public static final ResourceKey<Registry<MaterialRule>> MATERIAL_RULE = key("worldgen/material_rule");
    public static final ResourceKey<Registry<MaterialRules.Condition>> MATERIAL_CONDITION = key("worldgen/material_condition");
    // The stand-in world has no registry of these kinds; only their keys are named.
    public static final ResourceKey<Registry<Object>> PROCESSOR_LIST = key("worldgen/processor_list");
    public static final ResourceKey<Registry<Object>> TEMPLATE_POOL = key("worldgen/template_pool");
    public static final ResourceKey<Registry<Object>> MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST = key("worldgen/multi_noise_biome_source_parameter_list");

    private Registries() {}

    private static <T> ResourceKey<Registry<T>> key(String name) {
        return ResourceKey.createRegistryKey(Identifier.withDefaultNamespace(name));
    }
}
