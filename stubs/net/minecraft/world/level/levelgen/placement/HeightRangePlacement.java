// Stand-in for Minecraft's HeightRangePlacement: moves the position to a y from a height provider.
package net.minecraft.world.level.levelgen.placement;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.heightproviders.HeightProvider;

public class HeightRangePlacement extends PlacementModifier {
    private final HeightProvider height;

    public HeightRangePlacement(HeightProvider height) { this.height = height; }

    public HeightProvider height() { return height; }

    @Override
    public void modify(PlacementContext context, RandomSource random, BlockPos pos, Consumer<BlockPos> out) {
        // Minecraft passes its PlacementContext, itself a WorldGenerationContext, straight to
        // sample.
        WorldGenerationContext range = new WorldGenerationContext(context.generator(), context.level());
        out.accept(new BlockPos(pos.getX(), height.sample(random, range), pos.getZ()));
    }
}
