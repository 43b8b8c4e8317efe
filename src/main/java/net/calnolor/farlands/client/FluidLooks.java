package net.calnolor.farlands.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.material.FluidState;

import org.jspecify.annotations.Nullable;

/** Resolves the surface sprite and tint of a fluid state. */
public interface FluidLooks {

    /** Still sprite to paint the surface with, or null when the fluid has no model. */
    @Nullable TextureAtlasSprite still(FluidState fluid, BlockAndTintGetter level, BlockPos probe);

    /** Tint colour of the fluid at the position, -1 when it has no tint. */
    int tint(FluidState fluid, BlockAndTintGetter level, BlockPos probe);

    /** Uses the vanilla fluid model and its tint source. */
    FluidLooks VANILLA = new FluidLooks() {
        @Override
        public @Nullable TextureAtlasSprite still(FluidState fluid, BlockAndTintGetter level, BlockPos probe) {
            // The model is looked up on every call, so the client's model manager must already be
            // loaded.
            FluidModel model = Minecraft.getInstance().getModelManager().getFluidStateModelSet().get(fluid);
            return model == null ? null : model.stillMaterial().sprite();
        }

        @Override
        public int tint(FluidState fluid, BlockAndTintGetter level, BlockPos probe) {
            FluidModel model = Minecraft.getInstance().getModelManager().getFluidStateModelSet().get(fluid);
            if (model == null) {
                return -1;
            }
            BlockTintSource tint = model.tintSource();
            // Tint sources take a block state, so the fluid is passed as its legacy block; no
            // model or no tint source both give -1.
            return tint == null ? -1 : tint.colorInWorld(fluid.createLegacyBlock(), level, probe);
        }
    };
}
