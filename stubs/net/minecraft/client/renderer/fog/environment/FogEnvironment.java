// Stand-in for Minecraft's FogEnvironment: the kind of fog a frame is in.
package net.minecraft.client.renderer.fog.environment;

public abstract class FogEnvironment {
}
