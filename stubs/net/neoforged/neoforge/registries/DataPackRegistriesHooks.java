// Stand-in for NeoForge's DataPackRegistriesHooks: the world registries with NeoForge's own (biome modifiers) and
// the dimension registries.
package net.neoforged.neoforge.registries;

import com.mojang.serialization.Codec;

import java.util.stream.Stream;

import net.minecraft.resources.RegistryDataLoader;
import net.neoforged.neoforge.common.world.BiomeModifier;

public final class DataPackRegistriesHooks {
    /** The stand-in knows no kind of biome modifier that data can name. */
    private static final RegistryDataLoader.RegistryData<BiomeModifier> BIOME_MODIFIERS = new RegistryDataLoader.RegistryData<>(
            NeoForgeRegistries.Keys.BIOME_MODIFIERS, Codec.STRING.dispatch("type", modifier -> null, type -> null));

    private DataPackRegistriesHooks() {
    }

    public static Stream<RegistryDataLoader.RegistryData<?>> getWorldRegistriesWithDimensions() {
        return Stream.of(RegistryDataLoader.WORLD_REGISTRIES.stream(), Stream.of(BIOME_MODIFIERS), RegistryDataLoader.DIMENSION_REGISTRIES.stream())
                .flatMap(s -> s);
    }
}
