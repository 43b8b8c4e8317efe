// Stand-in for Minecraft's CountPlacement: repeats the position a fixed number of times.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.Codec;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public class CountPlacement extends PlacementModifier {
    private final int count;

    static final MapCodec<CountPlacement> CODEC = Codec.INT.fieldOf("count").xmap(CountPlacement::new, p -> p.count);

    public CountPlacement(int count) { this.count = count; }

    @Override
    public void modify(PlacementContext context, RandomSource random, BlockPos pos, Consumer<BlockPos> out) {
        // The count is a fixed int here; Minecraft's CountPlacement samples an int provider for
        // each position.
        for (int i = 0; i < count; i++) out.accept(pos);
    }
}
