// Stand-in for NeoForge's ModifiableBiomeInfo: a biome's info as registered and, once biome modifiers ran, as modified.
package net.neoforged.neoforge.common.world;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.attribute.EnvironmentAttributeMap;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeSpecialEffects;

import org.jspecify.annotations.Nullable;

public final class ModifiableBiomeInfo {
    private final BiomeInfo original;
    private volatile @Nullable BiomeInfo modified;

    public ModifiableBiomeInfo(BiomeInfo original) {
        this.original = original;
    }

    public BiomeInfo get() {
        BiomeInfo current = modified;
        return current != null ? current : original;
    }

    public BiomeInfo getOriginalBiomeInfo() {
        return original;
    }

    /**
     * Each modifier here maps the info once, in list order; NeoForge instead runs its modifiers
     * over a builder in several phases.
     */
    public void applyBiomeModifiers(Holder<Biome> biome, List<BiomeModifier> modifiers, RegistryAccess registries) {
        BiomeInfo info = original;
        for (BiomeModifier modifier : modifiers) {
            info = modifier.modify(biome, info);
        }
        modified = info;
    }

    public record BiomeInfo(Biome.ClimateSettings climateSettings, EnvironmentAttributeMap attributes, BiomeSpecialEffects effects,
                            BiomeGenerationSettings generationSettings) {
    }
}
