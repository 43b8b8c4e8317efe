package net.calnolor.farlands.mixin.client;

import net.calnolor.farlands.FarlandsSettings;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.client.renderer.chunk.SectionRenderDispatcher$RenderSection")
public abstract class RenderSectionMixin {

    // while the mod is enabled, render sections skip their fade-in and are
    // reported as fully visible. optional (require = 0) so a missing target
    // doesn't fail loading
    @Inject(method = "getVisibility", at = @At("HEAD"), cancellable = true, require = 0)
    private void prFarlands$noFogFade(long page, long now, CallbackInfoReturnable<Float> cir) {
        // setting a return value cancels the call, so the vanilla fade never runs while enabled;
        // when disabled the original method runs unchanged.
        if (FarlandsSettings.enabled) cir.setReturnValue(1f);
    }
}
