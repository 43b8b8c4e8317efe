// Stand-in for Minecraft's PlacementModifier: maps one position to the positions a feature is tried at.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.Codec;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public abstract class PlacementModifier {
    public static final Codec<PlacementModifier> CODEC = Codec.STRING.dispatch("type",
            p -> p instanceof CountPlacement ? "count" : p instanceof RarityFilter ? "rarity_filter" : p instanceof InSquarePlacement ? "in_square"
                    : p instanceof HeightmapPlacement ? "heightmap" : null,
            type -> switch (type) {
                case "count" -> CountPlacement.CODEC;
                case "rarity_filter" -> RarityFilter.CODEC;
                case "in_square" -> MapCodec.unit(InSquarePlacement::new);
                case "heightmap" -> HeightmapPlacement.CODEC;
                // Any other type, including height_range and surface_relative_threshold_filter,
                // maps to null; Minecraft's codec decodes every registered modifier type.
                default -> null;
            });

    public abstract void modify(PlacementContext context, RandomSource random, BlockPos pos, Consumer<BlockPos> out);
}
