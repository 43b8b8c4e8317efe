/*
 * Stands in as a single-column level so that color resolvers and block tint lookups can run
 * without a real world. Callers call set to fix the biome, block state and vertical window, then
 * at to place the one filled cell; set zeroes the cell, so at must come after it. Every position
 * other than that cell at y 64 reads as air with an empty fluid, there are no block entities, and
 * lighting is empty.
 */
package net.calnolor.farlands.client;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import org.jspecify.annotations.Nullable;

final class TintLevel implements BlockAndTintGetter {

    private @Nullable Biome biome;
    private BlockState state = Blocks.AIR.defaultBlockState();
    private int minY;
    // Overworld height until set.
    private int height = 384;
    /**
     * Column of the one filled cell; only x and z are kept, because its y is fixed at 64.
     */
    private int x, z;

    /** The one cell, at y 64, that holds the state. */
    void at(int x, int z) {
        this.x = x;
        this.z = z;
    }

    /** Biome, state and vertical window for the following lookups; resets the cell to the origin. */
    void set(@Nullable Biome biome, BlockState state, int minY, int height) {
        x = 0;
        z = 0;
        this.biome = biome;
        this.state = state;
        this.minY = minY;
        this.height = height;
    }

    public CardinalLighting cardinalLighting() { return CardinalLighting.DEFAULT; }
    public LevelLightEngine getLightEngine() { return LevelLightEngine.EMPTY; }
    /** The biome color at the asked position, or white without a biome. */
    public int getBlockTint(BlockPos pos, ColorResolver resolver) {
        // The resolver is given only x and z, so every height shares one color from the single
        // biome.
        return biome == null ? 0xFFFFFFFF : resolver.getColor(biome, pos.getX(), pos.getZ());
    }
    @Override public @Nullable BlockEntity getBlockEntity(BlockPos pos) { return null; }
    @Override public BlockState getBlockState(BlockPos pos) {
        return pos.getX() == x && pos.getZ() == z && pos.getY() == 64 ? state : Blocks.AIR.defaultBlockState();
    }
    public FluidState getFluidState(BlockPos pos) {
        return pos.getX() == x && pos.getZ() == z && pos.getY() == 64
            ? state.getFluidState() : Fluids.EMPTY.defaultFluidState();
    }
    public int getHeight() { return height; }
    @Override public int getMinY() { return minY; }
}
