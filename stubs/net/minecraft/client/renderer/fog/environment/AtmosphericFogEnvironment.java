// Stand-in for Minecraft's AtmosphericFogEnvironment: plain air fog.
package net.minecraft.client.renderer.fog.environment;

public class AtmosphericFogEnvironment extends FogEnvironment {
}
