// Stand-in for Minecraft's WeatherEffectRenderer: the target of WeatherEffectRendererMixin.
package net.minecraft.client.renderer;

public class WeatherEffectRenderer {
}
