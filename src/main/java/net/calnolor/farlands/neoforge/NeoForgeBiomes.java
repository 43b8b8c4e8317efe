/*
 * provides the neoforge-specific biome hooks that LoaderHooks exposes. encode serialises a biome's
 * modifiable info into NBT through the INFO codec. applyModifiers runs every registered
 * BiomeModifier over each biome in a given RegistryAccess, so encodings taken after it include the
 * modified data.
 */
package net.calnolor.farlands.neoforge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.Tag;
import net.minecraft.world.attribute.EnvironmentAttributeMap;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeSpecialEffects;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.common.world.ModifiableBiomeInfo;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

final class NeoForgeBiomes {

    // codec for a biome's modifiable info, used to encode it;
    // applyModifiers runs the registered BiomeModifiers on every biome
    private static final Codec<ModifiableBiomeInfo.BiomeInfo> INFO = RecordCodecBuilder.create(i -> i.group(
            Biome.ClimateSettings.CODEC.forGetter(ModifiableBiomeInfo.BiomeInfo::climateSettings),
            EnvironmentAttributeMap.CODEC_ONLY_POSITIONAL.optionalFieldOf(
                    "attributes", EnvironmentAttributeMap.EMPTY).forGetter(ModifiableBiomeInfo.BiomeInfo::attributes),
            BiomeSpecialEffects.CODEC.fieldOf("effects").forGetter(ModifiableBiomeInfo.BiomeInfo::effects),
            BiomeGenerationSettings.CODEC.forGetter(ModifiableBiomeInfo.BiomeInfo::generationSettings))
            .apply(i, (climate, attrs, effects, generation) ->
                    new ModifiableBiomeInfo.BiomeInfo(climate, attrs, effects, generation)));

    private NeoForgeBiomes() {}

    /**
     * encodes the biome's current modifiable info. climate and generation settings are written
     * inline, attributes are optional and default to EMPTY, and effects go under "effects".
     * failures come back inside the DataResult instead of being thrown.
     */
    static DataResult<Tag> encode(Biome b, DynamicOps<Tag> ops) {
        return INFO.encodeStart(ops, b.modifiableBiomeInfo().get());
    }

    static void applyModifiers(RegistryAccess access) {
        // if the modifier registry is absent, this gives an empty list, the same as a registry
        // with no entries.
        List<BiomeModifier> modifiers = access.lookup(NeoForgeRegistries.Keys.BIOME_MODIFIERS)
                .map(r -> r.listElements().map(Holder::value).toList()).orElse(List.of());
        // with no modifiers, biomes are left untouched and the biome registry is never looked up.
        if (modifiers.isEmpty()) return;
        // lookupOrThrow throws if `access` has no biome registry. each biome holder gets the full
        // modifier list plus `access`.
        access.lookupOrThrow(Registries.BIOME).listElements().forEach(h ->
                h.value().modifiableBiomeInfo().applyBiomeModifiers(h, modifiers, access));
    }
}
