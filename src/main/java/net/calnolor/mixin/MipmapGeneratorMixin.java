/*
 * Replaces the darkened alpha blend used in mipmap generation. The HEAD injection always sets the
 * return value from PrMipmaps.alphaBlend, so the original body never runs.
 */
package net.calnolor.mixin;

import net.minecraft.client.renderer.texture.MipmapGenerator;
import net.calnolor.render.PrMipmaps;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MipmapGenerator.class)
abstract class MipmapGeneratorMixin {
    @Inject(method = "darkenedAlphaBlend", at = @At("HEAD"), cancellable = true)
    private static void prAlphaBlend(int col1, int col2, int col3, int col4, CallbackInfoReturnable<Integer> cir) {
        // Setting the return value on a cancellable callback ends the method at once with that
        // value.
        cir.setReturnValue(PrMipmaps.alphaBlend(col1, col2, col3, col4));
    }
}
