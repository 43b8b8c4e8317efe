// Stand-in for NeoForge's BiomeModifier: a data-driven change to biomes (here: a function of the biome info).
package net.neoforged.neoforge.common.world;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

public interface BiomeModifier {
    ModifiableBiomeInfo.BiomeInfo modify(Holder<Biome> biome, ModifiableBiomeInfo.BiomeInfo info);
}
