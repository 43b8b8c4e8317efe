// Stand-in for Minecraft's EnvironmentAttributeMap: a biome's environment attributes; the stand-in world sets none.
package net.minecraft.world.attribute;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

public final class EnvironmentAttributeMap {
    public static final EnvironmentAttributeMap EMPTY = new EnvironmentAttributeMap();
    public static final Codec<EnvironmentAttributeMap> CODEC_ONLY_POSITIONAL = MapCodec.unit(() -> EMPTY).codec();

    private EnvironmentAttributeMap() {
    }
}
