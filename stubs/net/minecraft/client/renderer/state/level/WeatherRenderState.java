// Stand-in for Minecraft's WeatherRenderState: what the weather extraction fills for rendering.
package net.minecraft.client.renderer.state.level;

public class WeatherRenderState {
    public int radius;
    public float intensity;
}
