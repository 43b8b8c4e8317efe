// Stand-in for Minecraft's NoiseSettings: the vertical range a noise generator fills.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.mojang.serialization.Codec;
import net.minecraft.world.level.LevelHeightAccessor;

public record NoiseSettings(int minY, int height) {
    public static final Codec<NoiseSettings> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("min_y").forGetter(NoiseSettings::minY), Codec.INT.fieldOf("height").forGetter(NoiseSettings::height))
            .apply(i, NoiseSettings::new));

    /** This range cut to the level's build range. */
    public NoiseSettings clampToHeightAccessor(LevelHeightAccessor level) {
        int min = Math.max(minY, level.getMinY());
        int max = Math.min(minY + height, level.getMinY() + level.getHeight());
        return new NoiseSettings(min, Math.max(0, max - min));
    }
}
