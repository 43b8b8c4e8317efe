// Stand-in for Minecraft's density buffer: floats for the points of a volume.
package net.minecraft.world.level.levelgen.densityfunction;

import java.util.Arrays;

public class DensityBuffer {
    /** Entries in use; at most the capacity. */
    protected int size;
    private final float[] values;

    public DensityBuffer(int capacity) {
        this.values = new float[capacity];
        this.size = capacity;
    }

    public int capacity() { return values.length; }

    public void fill(float value) { Arrays.fill(values, 0, size, value); }

    public float get(int index) { return values[index]; }

    public void set(int index, float value) { values[index] = value; }
}
