/*
 * Checks LightmapMixin's prRenderCustomLightmap handler: it cancels vanilla lightmap rendering
 * only when prCustomLightmap is on, and it publishes a darkness factor to CapturedRenderingState.
 * The test puts a level and a player with the darkness effect on the Minecraft singleton. The
 * config flag and singleton fields are reset after each test.
 */
package net.calnolor.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.renderpearl.api.textures.GpuTexture;

import java.lang.reflect.Field;

import net.calnolor.CalnolorConfig;
import net.calnolor.shader.uniforms.CapturedRenderingState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.state.LightmapRenderState;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class LightmapMixinTest {

    @AfterEach
    void restore() {
        // Resets the static flag and singleton fields so later tests start from the defaults.
        CalnolorConfig.prCustomLightmap = false;
        Minecraft.getInstance().level = null;
        Minecraft.getInstance().player = null;
    }

    /**
     * Returns whether the handler cancelled a cancellable callback, that is, whether vanilla
     * rendering is replaced.
     */
    private static boolean render(LightmapMixin lightmap) throws Throwable {
        CallbackInfo ci = new CallbackInfo("render", true);
        Handlers.call(lightmap, "prRenderCustomLightmap", new LightmapRenderState(), ci);
        return ci.isCancelled();
    }

    @Test
    void activeLightmapReplacesVanillaAndInactiveLeavesIt() throws Throwable {
        LightmapMixin lightmap = new LightmapMixin() {};
        // Sets the private texture field reflectively to a 16 by 16 target, the lightmap's size.
        Field texture = LightmapMixin.class.getDeclaredField("texture");
        texture.setAccessible(true);
        texture.set(lightmap, new GpuTexture("lightmap", 16, 16, 1));
        Minecraft mc = Minecraft.getInstance();
        mc.level = new ClientLevel(Level.OVERWORLD, DimensionType.OVERWORLD, null);
        mc.player = new LocalPlayer();
        // Tick 40 with a 400-tick darkness effect places the pulse at the point the assertion
        // below expects.
        mc.player.tickCount = 40;
        mc.player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 400));

        // With the flag off the handler leaves vanilla rendering in place.
        assertFalse(render(lightmap));
        CalnolorConfig.prCustomLightmap = true;
        assertTrue(render(lightmap));
        // The darkness pulse at its peak: half the effect.
        assertEquals(0.5f, CapturedRenderingState.INSTANCE.getDarknessLightFactor(), 1e-6f);
        // Runs the close handler, as the host's close would, once the texture is no longer needed.
        Handlers.call(lightmap, "prClose", new CallbackInfo("close", false));
    }
}
