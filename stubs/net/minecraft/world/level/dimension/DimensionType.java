// Stand-in for Minecraft's DimensionType: the build range, shape and ambient light of a dimension.
package net.minecraft.world.level.dimension;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.mojang.serialization.Codec;
public record DimensionType(int minY, int height, boolean hasCeiling, float ambientLight) {
    public static final DimensionType OVERWORLD = new DimensionType(-64, 384, false, 0.0f);
    public static final Codec<DimensionType> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("min_y").forGetter(DimensionType::minY), Codec.INT.fieldOf("height").forGetter(DimensionType::height),
            Codec.BOOL.fieldOf("has_ceiling").forGetter(DimensionType::hasCeiling),
            Codec.FLOAT.fieldOf("ambient_light").forGetter(DimensionType::ambientLight)).apply(i, DimensionType::new));

    /** Sky light reaches dimensions without a ceiling. */
    public boolean hasSkyLight() { return !hasCeiling; }
}
