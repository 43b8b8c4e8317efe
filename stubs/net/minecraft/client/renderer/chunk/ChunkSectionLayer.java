// Stand-in for Minecraft's ChunkSectionLayer: the terrain layers.
package net.minecraft.client.renderer.chunk;

public enum ChunkSectionLayer { SOLID, CUTOUT, TRANSLUCENT }
