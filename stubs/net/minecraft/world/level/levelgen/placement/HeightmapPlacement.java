// Stand-in for Minecraft's HeightmapPlacement: moves the position onto the column top of a heightmap.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.Codec;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;

public class HeightmapPlacement extends PlacementModifier {
    private final Heightmap.Types heightmap;

    /**
     * Unknown names throw from valueOf here; Minecraft's Heightmap.Types codec returns an error
     * result instead.
     */
    static final MapCodec<HeightmapPlacement> CODEC = Codec.STRING.xmap(Heightmap.Types::valueOf, Heightmap.Types::name)
            .fieldOf("heightmap").xmap(HeightmapPlacement::new, p -> p.heightmap);

    public HeightmapPlacement(Heightmap.Types heightmap) { this.heightmap = heightmap; }

    @Override
    public void modify(PlacementContext context, RandomSource random, BlockPos pos, Consumer<BlockPos> out) {
        int y = context.getHeight(heightmap, pos.getX(), pos.getZ());
        if (y > context.level().getMinY()) out.accept(new BlockPos(pos.getX(), y, pos.getZ()));
    }
}
