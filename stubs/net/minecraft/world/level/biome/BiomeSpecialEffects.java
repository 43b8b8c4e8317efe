// Stand-in for Minecraft's BiomeSpecialEffects: how a biome's grass colour is modified.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;

public record BiomeSpecialEffects(GrassColorModifier grassColorModifier) {
    /**
     * Names are read and written upper case, as the enum constants; Minecraft uses lower case,
     * such as dark_forest.
     */
    public static final Codec<BiomeSpecialEffects> CODEC = Codec.STRING.xmap(GrassColorModifier::valueOf, GrassColorModifier::name)
            .optionalFieldOf("grass_color_modifier", GrassColorModifier.NONE)
            .xmap(BiomeSpecialEffects::new, BiomeSpecialEffects::grassColorModifier).codec();

    public enum GrassColorModifier {
        NONE,
        DARK_FOREST,
        SWAMP
    }
}
