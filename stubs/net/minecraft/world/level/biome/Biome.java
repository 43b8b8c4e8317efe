// Stand-in for Minecraft's Biome (with NeoForge's modifiable biome info): climate (base temperature), special
// effects and generation settings; biome modifiers may replace that info.
package net.minecraft.world.level.biome;

import java.util.List;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.attribute.EnvironmentAttributeMap;
import net.neoforged.neoforge.common.world.ModifiableBiomeInfo;

public final class Biome {
    /** The biome as registered, before biome modifiers. */
    public static final Codec<Biome> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            ClimateSettings.CODEC.forGetter((Biome b) -> b.info.getOriginalBiomeInfo().climateSettings()),
            EnvironmentAttributeMap.CODEC_ONLY_POSITIONAL.optionalFieldOf("attributes", EnvironmentAttributeMap.EMPTY)
                    .forGetter((Biome b) -> b.info.getOriginalBiomeInfo().attributes()),
            BiomeSpecialEffects.CODEC.fieldOf("effects").forGetter((Biome b) -> b.info.getOriginalBiomeInfo().effects()),
            BiomeGenerationSettings.CODEC.forGetter((Biome b) -> b.info.getOriginalBiomeInfo().generationSettings()))
            .apply(i, (climate, attributes, effects, generation) -> new Biome(new ModifiableBiomeInfo.BiomeInfo(climate, attributes, effects, generation))));

    /** What a client is sent of a biome: climate and effects, no generation settings. */
    public static final Codec<Biome> NETWORK_CODEC = RecordCodecBuilder.create(i -> i.group(
            ClimateSettings.CODEC.forGetter((Biome b) -> b.info.get().climateSettings()),
            BiomeSpecialEffects.CODEC.fieldOf("effects").forGetter((Biome b) -> b.info.get().effects()))
            .apply(i, (climate, effects) -> new Biome(new ModifiableBiomeInfo.BiomeInfo(climate, EnvironmentAttributeMap.EMPTY, effects,
                    new BiomeGenerationSettings(List.of(), List.of())))));

    private final ModifiableBiomeInfo info;
    /** The registered climate (the field BiomeAccessor reads). */
    private final ClimateSettings climateSettings;

    public Biome(float temperature, BiomeGenerationSettings generationSettings) {
        this(new ModifiableBiomeInfo.BiomeInfo(new ClimateSettings(temperature), EnvironmentAttributeMap.EMPTY,
                new BiomeSpecialEffects(BiomeSpecialEffects.GrassColorModifier.NONE), generationSettings));
    }

    private Biome(ModifiableBiomeInfo.BiomeInfo info) {
        this.info = new ModifiableBiomeInfo(info);
        this.climateSettings = info.climateSettings();
    }

    public ModifiableBiomeInfo modifiableBiomeInfo() { return info; }

    public float getBaseTemperature() { return info.get().climateSettings().temperature(); }

    public BiomeSpecialEffects getSpecialEffects() { return info.get().effects(); }

    public BiomeGenerationSettings getGenerationSettings() { return info.get().generationSettings(); }

    /** Colder with height above the sea: rain below 0.15 turns to snow. */
    public boolean warmEnoughToRain(BlockPos pos, int seaLevel) {
        // Cooling here is a flat 0.002 per block above sea level plus 16, with no temperature
        // noise or temperature modifier, unlike Minecraft; e.g. base 0.3 at 91 above sea level
        // cools by 0.15 and still rains.
        float cooling = Math.max(0, pos.getY() - seaLevel - 16) * 0.002f;
        return getBaseTemperature() - cooling >= 0.15f;
    }

    /**
     * Only temperature is held here; Minecraft's climate settings also carry precipitation, a
     * temperature modifier and downfall.
     */
    public record ClimateSettings(float temperature) {
        public static final MapCodec<ClimateSettings> CODEC = Codec.FLOAT.fieldOf("temperature").xmap(ClimateSettings::new, ClimateSettings::temperature);
    }
}
