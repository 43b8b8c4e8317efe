// Stand-in for Minecraft's density volume: a grid of sample points; Y is the innermost index axis.
package net.minecraft.world.level.levelgen.densityfunction;

public record DensityVolume(int sizeX, int sizeY, int sizeZ, int minBlockX, int minBlockY, int minBlockZ,
        int stepBlockX, int stepBlockY, int stepBlockZ) {

    public DensityVolume(int sizeX, int sizeY, int sizeZ, int minBlockX, int minBlockY, int minBlockZ) {
        this(sizeX, sizeY, sizeZ, minBlockX, minBlockY, minBlockZ, 1, 1, 1);
    }

    public int size() { return sizeX * sizeY * sizeZ; }

    public int indexUnchecked(int x, int y, int z) { return (z * sizeX + x) * sizeY + y; }
}
