// Stand-in for Minecraft's BlockAndTintGetter (client rendering): the world a block is drawn in, read by position;
// it also answers biome tints, face shading and light (defaults: overworld height, no block entities, untinted).
package net.minecraft.client.renderer.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jspecify.annotations.Nullable;

public interface BlockAndTintGetter extends BlockGetter {
    @Override
    BlockState getBlockState(BlockPos pos);

    default @Nullable BlockEntity getBlockEntity(BlockPos pos) { return null; }

    @Override default int getMinY() { return DimensionType.OVERWORLD.minY(); }

    @Override default int getHeight() { return DimensionType.OVERWORLD.height(); }

    default CardinalLighting cardinalLighting() { return CardinalLighting.DEFAULT; }

    default LevelLightEngine getLightEngine() { return LevelLightEngine.EMPTY; }

    default int getBlockTint(BlockPos pos, ColorResolver resolver) { return 0xFFFFFF; }
}
