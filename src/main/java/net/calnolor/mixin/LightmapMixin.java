/*
 * Replaces the vanilla lightmap render with a custom 16x16 lightmap whenever CalnolorLightmap is
 * active for the current level. Each render gathers per-frame lighting inputs from the player and
 * level: sky darkening, end flash, rain, thunder, night vision, darkness and gamma. These go to
 * CalnolorLightmap.update, which fills a CPU-side image. When update reports success, the image is
 * uploaded to the lightmap texture and the vanilla render is cancelled. The image is created
 * lazily on first use and freed when the lightmap closes.
 */
package net.calnolor.mixin;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.textures.GpuTexture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.Lightmap;
import net.minecraft.client.renderer.state.LightmapRenderState;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.calnolor.lightmap.CalnolorLightmap;
import net.calnolor.shader.uniforms.CapturedRenderingState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Lightmap.class)
abstract class LightmapMixin {
    @Shadow @Final
    private GpuTexture texture;

    /**
     * CPU-side pixel buffer, allocated once at 16x16 and reused every frame. It is null before the
     * first custom render and again after close.
     */
    private NativeImage prLightPixels;

    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void prRenderCustomLightmap(LightmapRenderState state, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        LocalPlayer player = mc.player;
        // With no level or player, or when the custom lightmap is inactive, the method returns
        // without cancelling, so vanilla rendering proceeds.
        if (level == null || player == null || !CalnolorLightmap.isActive(level)) {
            return;
        }
        if (prLightPixels == null) {
            prLightPixels = new NativeImage(16, 16, false);
        }

        float partialTicks = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        float darknessScale = mc.options.darknessEffectScale().get().floatValue();
        MobEffectInstance darknessInstance = player.getEffect(MobEffects.DARKNESS);
        // The darkness effect strength is the effect's blend factor times the user's darkness
        // scale option. For example, a blend of 0.5 with a scale of 0.6 gives 0.3. It is zero when
        // the player lacks the effect.
        float darknessEffect = darknessInstance != null ? player.getEffectBlendFactor(MobEffects.DARKNESS, partialTicks) * darknessScale : 0.0f;
        // The pulsing darkness factor applies only in dimensions with no positive ambient light
        // and no ceiling; everywhere else it is zero.
        float darknessFactor = !(level.dimensionType().ambientLight() > 0.0f) && !level.dimensionType().hasCeiling()
                ? CalnolorLightmap.darknessScale(player.tickCount, darknessEffect, partialTicks) * darknessScale
                : 0.0f;
        float effectScale = player.getWaterVision();
        float nightVision;
        // The night vision effect takes priority. Conduit power counts only when water vision is
        // positive, and then supplies the water vision value.
        if (player.hasEffect(MobEffects.NIGHT_VISION)) {
            nightVision = GameRenderer.nightVisionScale(player, partialTicks);
        } else if (effectScale > 0.0f && player.hasEffect(MobEffects.CONDUIT_POWER)) {
            nightVision = effectScale;
        } else {
            nightVision = 0.0f;
        }
        boolean endFlash = level.endFlashState().getIntensity(partialTicks) > 0.0f;

        // The darkness passed to update weights the effect by 0.25 and the pulse by 0.75. For
        // example, an effect of 0.4 and a factor of 0.8 give 0.1 + 0.6 = 0.7. If update returns
        // false, nothing is cancelled and vanilla rendering runs.
        boolean rendered = CalnolorLightmap.update(
                level,
                new CalnolorLightmap.Frame(
                        level.getSkyDarken(),
                        endFlash,
                        partialTicks,
                        level.getRainLevel(partialTicks),
                        level.getThunderLevel(partialTicks),
                        nightVision,
                        darknessEffect * 0.25f + darknessFactor * 0.75f,
                        mc.options.gamma().get().floatValue()
                ),
                prLightPixels
        );
        if (rendered) {
            // The raw darknessFactor, not the weighted mix, is handed to the captured rendering
            // state for shader use.
            CapturedRenderingState.INSTANCE.setDarknessLightFactor(darknessFactor);

            CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();

            encoder.writeToTexture(this.texture, this.prLightPixels);
            // Cancelling only after the upload ensures the texture holds the custom pixels
            // whenever the vanilla render is skipped.
            ci.cancel();
        }
    }

    @Inject(method = "close", at = @At("TAIL"))
    private void prClose(CallbackInfo ci) {
        if (prLightPixels != null) {
            // Frees the image's native memory and clears the field, so a later render would
            // allocate a fresh buffer.
            prLightPixels.close();
            prLightPixels = null;
        }
    }
}
