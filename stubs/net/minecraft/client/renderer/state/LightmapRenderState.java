// Stand-in for Minecraft's LightmapRenderState: the argument of the lightmap's render step.
package net.minecraft.client.renderer.state;

public class LightmapRenderState {
}
