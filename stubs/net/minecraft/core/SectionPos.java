// Stand-in for Minecraft's SectionPos: a 16x16x16 section of a chunk.
package net.minecraft.core;

import net.minecraft.world.level.ChunkPos;

public record SectionPos(int x, int y, int z) {
    public static SectionPos of(ChunkPos chunk, int sectionY) { return new SectionPos(chunk.x(), sectionY, chunk.z()); }

    public static int blockToSectionCoord(int block) { return block >> 4; }

    public BlockPos origin() { return new BlockPos(x << 4, y << 4, z << 4); }
}
