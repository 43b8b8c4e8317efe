// Stand-in for Minecraft's BiomeSpecialEffects: a biome's colours (water; grass as a modifier over the
// temperature colour).
package net.minecraft.world.level.biome;

public record BiomeSpecialEffects(int waterColor, GrassColorModifier grassColorModifier) {
    public static final BiomeSpecialEffects DEFAULT = new BiomeSpecialEffects(0x3F76E4, GrassColorModifier.NONE);

    public enum GrassColorModifier { NONE, DARK_FOREST, SWAMP }
}
