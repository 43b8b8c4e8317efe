/*
 * Exposes the private climate settings of a Biome through a Mixin accessor, so other code can read
 * them.
 */
package net.calnolor.mixin;

import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Biome.class)
public interface BiomeAccessor {
    @Accessor("climateSettings")
    Biome.ClimateSettings prGetClimateSettings();
}
