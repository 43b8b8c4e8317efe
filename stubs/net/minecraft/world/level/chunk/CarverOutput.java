// Stand-in for the carver output: receives the blocks a carver opens, within a height range.
package net.minecraft.world.level.chunk;

public interface CarverOutput {
    void carve(int x, int y, int z);

    int minY();

    int maxY();
}
