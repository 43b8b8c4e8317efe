// Stand-in for Minecraft's Lightmap: the target of LightmapMixin.
package net.minecraft.client.renderer;

public class Lightmap {
}
