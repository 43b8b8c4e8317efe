// Stand-in for Minecraft's Biome: base temperature and generation settings.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public final class Biome {
    public static class ClimateSettings {
    }

    private final float temperature;
    private final BiomeGenerationSettings generationSettings;

    public Biome(float temperature, BiomeGenerationSettings generationSettings) {
        this.temperature = temperature;
        this.generationSettings = generationSettings;
    }

    public float getBaseTemperature() { return temperature; }

    public BiomeGenerationSettings getGenerationSettings() { return generationSettings; }

    /** Colder with height above the sea: rain below 0.15 turns to snow. */
    public boolean warmEnoughToRain(BlockPos pos, int seaLevel) {
        float cooling = Math.max(0, pos.getY() - seaLevel - 16) * 0.002f;
        return temperature - cooling >= 0.15f;
    }

    private BiomeSpecialEffects specialEffects = BiomeSpecialEffects.DEFAULT;

    public BiomeSpecialEffects getSpecialEffects() { return specialEffects; }

    public Biome withSpecialEffects(BiomeSpecialEffects effects) {
        this.specialEffects = effects;
        return this;
    }
}
