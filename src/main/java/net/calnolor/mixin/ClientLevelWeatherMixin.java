/*
 * Skips the client's per-tick weather effects when rain splashes are turned off in the config or
 * the render hooks report rain as off.
 */
package net.calnolor.mixin;

import net.minecraft.client.multiplayer.ClientLevel;
import net.calnolor.CalnolorConfig;
import net.calnolor.render.PrRenderHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientLevel.class)
abstract class ClientLevelWeatherMixin {
    @Inject(method = "tickWeatherEffects", at = @At("HEAD"), cancellable = true)
    private void prWeatherSplash(CallbackInfo ci) {
        // Cancelling at HEAD skips the whole method body; when neither condition holds, the
        // vanilla weather effects run unchanged.
        if (!CalnolorConfig.prRainSplash || PrRenderHooks.isRainOff()) {
            ci.cancel();
        }
    }
}
