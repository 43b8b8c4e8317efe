package net.calnolor.lightmap;

import com.mojang.blaze3d.platform.NativeImage;

import net.calnolor.CalnolorConfig;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Calnolor's own lightmap: the 16x16 table of colours for each pair of block light (x) and sky
 * light (y), computed from what LightmapMixin gathers each frame.
 */
public final class CalnolorLightmap {

    /**
     * One frame's inputs, in the order LightmapMixin passes them. skyDarken is 0 at full day and 1
     * at full night; darkness is a quarter of the effect plus three quarters of its pulse.
     */
    public record Frame(float skyDarken, boolean endFlash, float partialTick, float rainLevel, float thunderLevel,
                        float nightVision, float darkness, float gamma) {}

    private CalnolorLightmap() {}

    /** The custom lightmap is in effect while the player has it turned on. */
    public static boolean isActive(ClientLevel level) {
        return CalnolorConfig.prCustomLightmap;
    }

    /**
     * The pulse of the darkness effect: it rises from 0 to half the effect and back every four
     * seconds (80 ticks).
     */
    public static float darknessScale(int tickCount, float darknessEffect, float partialTicks) {
        double phase = (tickCount + partialTicks) * (2.0 * Math.PI / 80.0);
        return (float) (darknessEffect * 0.25 * (1.0 - Math.cos(phase)));
    }

    /** Fills the 16x16 image from the frame; returns true once it holds the lightmap. */
    public static boolean update(ClientLevel level, Frame frame, NativeImage pixels) {
        float ambient = level.dimensionType().ambientLight();
        // Rain and thunder each take up to a third of the sky's light; an end flash lights it fully.
        float sky = frame.endFlash() ? 1.0f
                : (1.0f - frame.skyDarken()) * (1.0f - frame.rainLevel() / 3.0f) * (1.0f - frame.thunderLevel() / 3.0f);
        for (int skyLight = 0; skyLight < 16; skyLight++) {
            float s = brightness(skyLight) * sky;
            for (int blockLight = 0; blockLight < 16; blockLight++) {
                float b = brightness(blockLight);
                // Block light is warm: full red, less green, less blue.
                float[] rgb = {s + b, s + b * 0.9f, s + b * 0.75f};
                float max = 0.0f;
                for (int i = 0; i < 3; i++) {
                    float c = Math.min(1.0f, rgb[i]);
                    // The dimension's ambient light lifts everything; nothing is fully black.
                    c = ambient + (1.0f - ambient) * c;
                    rgb[i] = 0.04f + 0.96f * c;
                    max = Math.max(max, rgb[i]);
                }
                int color = 0xFF000000;
                for (int i = 0; i < 3; i++) {
                    float c = rgb[i];
                    // Night vision scales towards the brightest channel reaching full light.
                    c += (c / max - c) * frame.nightVision();
                    c = Math.max(0.0f, c - frame.darkness());
                    float bright = 1.0f - (1.0f - c) * (1.0f - c) * (1.0f - c) * (1.0f - c);
                    c += (bright - c) * frame.gamma();
                    color |= Math.round(Math.clamp(c, 0.0f, 1.0f) * 255.0f) << (8 * (2 - i));
                }
                pixels.setPixel(blockLight, skyLight, color);
            }
        }
        return true;
    }

    /** Light level 0..15 to brightness 0..1, with the usual steep rise towards the top levels. */
    private static float brightness(int level) {
        float f = level / 15.0f;
        return f / (4.0f - 3.0f * f);
    }
}
