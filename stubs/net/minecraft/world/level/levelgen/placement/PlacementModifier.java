// Stand-in for Minecraft's PlacementModifier: maps one position to the positions a feature is tried at.
package net.minecraft.world.level.levelgen.placement;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public abstract class PlacementModifier {
    public abstract void modify(PlacementContext context, RandomSource random, BlockPos pos, Consumer<BlockPos> out);
}
