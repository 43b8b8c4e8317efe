// Stand-in for Minecraft's PalettedContainerFactory: per-world palette setup; here it knows the default biome.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;

public record PalettedContainerFactory(Holder<Biome> defaultBiome) {
    /** The first registered biome is the default. */
    public static PalettedContainerFactory create(RegistryAccess registries) {
        return new PalettedContainerFactory(registries.<Biome>lookupOrThrow(Registries.BIOME).listElements()
                .findFirst().orElseThrow(() -> new IllegalStateException("No biomes registered")));
    }
}
