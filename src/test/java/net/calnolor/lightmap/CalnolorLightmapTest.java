/*
 * Tests CalnolorLightmap.update, which fills a 16 by 16 image from a Frame of per-frame inputs and
 * the level's dimension type; each pixel is read at column blockLight and row skyLight.
 * darknessScale, which produces the pulse part of the darkness input, is checked on its own.
 */
package net.calnolor.lightmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

import org.junit.jupiter.api.Test;

class CalnolorLightmapTest {
    /**
     * A client overworld level shared by the tests whose dimension has no extra ambient light.
     */
    private static final ClientLevel OVERWORLD = new ClientLevel(Level.OVERWORLD, DimensionType.OVERWORLD, null);

    /**
     * Fills a fresh image on each call, requires update to report success, and returns one texel.
     */
    private static int texel(ClientLevel level, CalnolorLightmap.Frame frame, int blockLight, int skyLight) {
        NativeImage pixels = new NativeImage(16, 16, false);
        assertTrue(CalnolorLightmap.update(level, frame, pixels));
        return pixels.getPixel(blockLight, skyLight);
    }

    /**
     * Holds the third, fifth and last Frame inputs at 0.5, 0.0 and 0.5, so tests vary only sky
     * darkening, end flash, rain, night vision and darkness.
     */
    private static CalnolorLightmap.Frame frame(float skyDarken, boolean endFlash, float rain, float nightVision, float darkness) {
        return new CalnolorLightmap.Frame(skyDarken, endFlash, 0.5f, rain, 0.0f, nightVision, darkness, 0.5f);
    }

    @Test
    void lightmapIsFilledFromTheFrame() {
        CalnolorLightmap.Frame noon = frame(0.0f, false, 0.0f, 0.0f, 0.0f);
        // At noon full block and sky light reach white, while zero light bottoms out at 0x18 in
        // each channel rather than black.
        assertEquals(0xFFFFFFFF, texel(OVERWORLD, noon, 15, 15));
        assertEquals(0xFF181818, texel(OVERWORLD, noon, 0, 0));
        // Torch light alone is warm: full red, less blue.
        assertEquals(0xFFFFF3E0, texel(OVERWORLD, noon, 15, 0));
    }

    @Test
    void nightRainFlashNightVisionAndDarknessShiftTheSkyColumn() {
        // A fully darkened sky brings full sky light down to the 0x18 floor; an end flash or full
        // night vision each lift it back to white.
        assertEquals(0xFF181818, texel(OVERWORLD, frame(1.0f, false, 0.0f, 0.0f, 0.0f), 0, 15));
        assertEquals(0xFFFFFFFF, texel(OVERWORLD, frame(1.0f, true, 0.0f, 0.0f, 0.0f), 0, 15));
        assertEquals(0xFFFFFFFF, texel(OVERWORLD, frame(1.0f, false, 0.0f, 1.0f, 0.0f), 0, 15));
        // Full rain alone dims full sky light to 0xD5.
        assertEquals(0xFFD5D5D5, texel(OVERWORLD, frame(0.0f, false, 1.0f, 0.0f, 0.0f), 0, 15));
        // The darkness input as LightmapMixin builds it: a quarter of the effect, three quarters of the pulse.
        float pulse = CalnolorLightmap.darknessScale(40, 0.8f, 0.0f);
        // With 40 as its first argument the pulse is half of the 0.8 effect; with 0 it is 0.
        assertEquals(0.4f, pulse, 1e-6f);
        assertEquals(0.0f, CalnolorLightmap.darknessScale(0, 0.8f, 0.0f));
        // The mixed input is 0.8 × 0.25 + 0.4 × 0.75 = 0.5, which dims full sky light to 0xB7.
        assertEquals(0xFFB7B7B7, texel(OVERWORLD, frame(0.0f, false, 0.0f, 0.0f, 0.8f * 0.25f + pulse * 0.75f), 0, 15));
        // A nether-like ambient light lifts the unlit corner.
        assertEquals(0xFF4A4A4A, texel(new ClientLevel(Level.OVERWORLD, new DimensionType(0, 256, true, 0.1f), null), frame(1.0f, false, 0.0f, 0.0f, 0.0f), 0, 0));
    }
}
