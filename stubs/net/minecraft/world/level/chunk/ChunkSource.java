// Stand-in for Minecraft's ChunkSource: a source of chunks (base of the server chunk cache).
package net.minecraft.world.level.chunk;

public abstract class ChunkSource {}
