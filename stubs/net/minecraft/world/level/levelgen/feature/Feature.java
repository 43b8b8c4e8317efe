// Stand-in for a configured feature: places its blocks into a world-generation level at a position.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.Codec;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** C is the configuration, F the feature kind. */
public abstract class Feature<C, F> {
    public static final Codec<Feature<?, ?>> DIRECT_CODEC = Codec.STRING.dispatch("type",
            f -> f instanceof TreeFeature ? "tree" : f instanceof PlantFeature ? "plant" : null,
            type -> switch (type) {
                case "tree" -> MapCodec.unit(TreeFeature::new);
                case "plant" -> MapCodec.unit(PlantFeature::new);
                default -> null;
            });

    /** Whether anything was placed. */
    public abstract boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin);
}
