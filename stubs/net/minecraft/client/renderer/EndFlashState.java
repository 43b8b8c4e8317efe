// Stand-in for Minecraft's end flash state: a flash intensity, eased between ticks.
package net.minecraft.client.renderer;

public class EndFlashState {
    public float oldIntensity;
    public float intensity;

    public float getIntensity(float partialTick) {
        return oldIntensity + (intensity - oldIntensity) * partialTick;
    }
}
