/*
 * Tests three weather handlers: prWeatherSplash on the client level's weather tick, prWeatherOff
 * on extraction of the render state, and prRenderOff on drawing. Each helper builds a cancellable
 * CallbackInfo, calls the handler through Handlers.call and reports whether it was cancelled. The
 * prRain and prRainSplash flags and the shader pipeline are static, so they are reset after every
 * test.
 */
package net.calnolor.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.renderpearl.api.commands.RenderPass;

import net.calnolor.CalnolorConfig;
import net.calnolor.shader.CalnolorShaders;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.WeatherRenderState;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class WeatherMixinsTest {
    /**
     * Anonymous subclasses let Handlers.call find the handlers on each mixin class.
     */
    private final ClientLevelWeatherMixin level = new ClientLevelWeatherMixin() {};
    private final WeatherEffectRendererMixin renderer = new WeatherEffectRendererMixin() {};

    @AfterEach
    void restore() {
        CalnolorConfig.prRain = true;
        CalnolorConfig.prRainSplash = true;
        // Removes any pipeline a test installed so that later tests run without one.
        CalnolorShaders.getPipelineManager().setPipeline(null);
    }

    private boolean tickCancelled() throws Throwable {
        CallbackInfo ci = new CallbackInfo("tickWeatherEffects", true);
        Handlers.call(level, "prWeatherSplash", ci);
        return ci.isCancelled();
    }

    private boolean extractCancelled(WeatherRenderState output) throws Throwable {
        CallbackInfo ci = new CallbackInfo("extractRenderState", true);
        // Passes a fixed overworld level, partial tick 0.5 and camera position (0, 64, 0); the
        // caller's output state is passed in so its fields can be read afterwards.
        Handlers.call(renderer, "prWeatherOff", new ClientLevel(Level.OVERWORLD, DimensionType.OVERWORLD, null), 0.5f, new Vec3(0, 64, 0), output, ci);
        return ci.isCancelled();
    }

    private boolean renderCancelled() throws Throwable {
        CallbackInfo ci = new CallbackInfo("render", true);
        Handlers.call(renderer, "prRenderOff", new WeatherRenderState(), new RenderPass(), ci);
        return ci.isCancelled();
    }

    @Test
    void rainOffCancelsTheWeather() throws Throwable {
        CalnolorConfig.prRain = false;
        WeatherRenderState output = new WeatherRenderState();
        // Non-zero starting values make it visible that extraction clears them.
        output.radius = 10;
        output.intensity = 1.0f;
        assertTrue(extractCancelled(output));
        // Besides cancelling, the handler zeroes radius and intensity in the output.
        assertEquals(0, output.radius);
        assertEquals(0.0f, output.intensity);
        assertTrue(renderCancelled());
        // With rain off the weather tick is cancelled too, not just drawing.
        assertTrue(tickCancelled());
    }

    @Test
    void splashOffCancelsOnlyTheWeatherTick() throws Throwable {
        // With both flags on the tick runs normally.
        assertFalse(tickCancelled());
        CalnolorConfig.prRainSplash = false;
        assertTrue(tickCancelled());
        // Turning splash off leaves extraction and drawing untouched.
        assertFalse(extractCancelled(new WeatherRenderState()));
        assertFalse(renderCancelled());
    }

    @Test
    void shaderPipelineCanTurnWeatherOff() throws Throwable {
        // A pipeline whose supplier returns true leaves weather drawn; one returning false cancels
        // both extraction and drawing.
        CalnolorShaders.getPipelineManager().setPipeline(() -> true);
        assertFalse(renderCancelled());
        CalnolorShaders.getPipelineManager().setPipeline(() -> false);
        assertTrue(extractCancelled(new WeatherRenderState()));
        assertTrue(renderCancelled());
    }
}
