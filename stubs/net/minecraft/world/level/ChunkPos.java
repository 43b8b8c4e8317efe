// Stand-in for Minecraft's ChunkPos: packs a chunk x/z pair into one long (x low, z high) and back.
package net.minecraft.world.level;

public final class ChunkPos {
    public static long pack(int x, int z) {
        return (x & 0xFFFFFFFFL) | ((long) z << 32);
    }

    public static int getX(long packed) {
        return (int) packed;
    }

    public static int getZ(long packed) {
        return (int) (packed >>> 32);
    }
}
