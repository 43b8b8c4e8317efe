/*
 * Turns off weather rendering when the render hooks report rain as off, or when the active shader
 * pipeline says weather should not render. Both state extraction and the render call are guarded
 * by the same check. When no pipeline is present, the check defaults to rendering weather.
 */
package net.calnolor.mixin;

import com.mojang.renderpearl.api.commands.RenderPass;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.WeatherEffectRenderer;
import net.minecraft.client.renderer.state.level.WeatherRenderState;
import net.minecraft.world.phys.Vec3;
import net.calnolor.render.PrRenderHooks;
import net.calnolor.shader.CalnolorShaders;
import net.calnolor.shader.pipeline.WorldRenderingPipeline;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(WeatherEffectRenderer.class)
abstract class WeatherEffectRendererMixin {
    @Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
    private void prWeatherOff(ClientLevel level, float cameraEntityPartialTick, Vec3 cameraEntityPosition, WeatherRenderState output, CallbackInfo ci) {
        if (PrRenderHooks.isRainOff() || !CalnolorShaders.getPipelineManager().getPipeline()
                .map(WorldRenderingPipeline::shouldRenderWeather).orElse(true)) {
            // Zeroing the radius and intensity leaves the output state empty, so anything reading
            // it after the cancelled extraction sees no weather.
            output.radius = 0;
            output.intensity = 0.0f;
            ci.cancel();
        }
    }

    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void prRenderOff(WeatherRenderState weatherState, RenderPass pass, CallbackInfo ci) {
        // Repeats the extraction check, so drawing is also skipped for a state that was filled
        // earlier or elsewhere.
        if (PrRenderHooks.isRainOff() || !CalnolorShaders.getPipelineManager().getPipeline()
                .map(WorldRenderingPipeline::shouldRenderWeather).orElse(true)) {
            ci.cancel();
        }
    }
}
