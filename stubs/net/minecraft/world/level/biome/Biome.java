// Stand-in for Minecraft's Biome: only the nested climate settings type that BiomeAccessor names.
package net.minecraft.world.level.biome;

public class Biome {
    public static class ClimateSettings {
    }
}
