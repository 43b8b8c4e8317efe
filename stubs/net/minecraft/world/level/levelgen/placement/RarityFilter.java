// Stand-in for Minecraft's RarityFilter: keeps the position once in `chance` tries.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.Codec;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public class RarityFilter extends PlacementModifier {
    private final int chance;

    /**
     * This codec accepts any int; Minecraft's RarityFilter codec requires a positive chance.
     */
    static final MapCodec<RarityFilter> CODEC = Codec.INT.fieldOf("chance").xmap(RarityFilter::new, p -> p.chance);

    public RarityFilter(int chance) { this.chance = chance; }

    @Override
    public void modify(PlacementContext context, RandomSource random, BlockPos pos, Consumer<BlockPos> out) {
        if (random.nextInt(chance) == 0) out.accept(pos);
    }
}
