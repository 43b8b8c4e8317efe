// Stand-in for Minecraft's PalettedContainer: a cube of values (16^3 block states or 4^3 biomes) kept as
// a palette of distinct values and one palette index per cell.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PalettedContainer<T> {
    private final int edgeBits;
    private final List<T> palette;
    private final short[] cells;

    /** edge is 16 for block states, 4 for biomes; every cell starts as initial. */
    public PalettedContainer(T initial, int edge) {
        this.edgeBits = Integer.numberOfTrailingZeros(edge);
        this.palette = new ArrayList<>(List.of(initial));
        this.cells = new short[edge * edge * edge];
    }

    private PalettedContainer(PalettedContainer<T> other) {
        this.edgeBits = other.edgeBits;
        this.palette = new ArrayList<>(other.palette);
        this.cells = other.cells.clone();
    }

    private int index(int x, int y, int z) {
        int mask = (1 << edgeBits) - 1;
        return ((y & mask) << edgeBits | z & mask) << edgeBits | x & mask;
    }

    public T get(int x, int y, int z) {
        return palette.get(cells[index(x, y, z)]);
    }

    /** Sets one cell; returns the value it held. */
    public T getAndSet(int x, int y, int z, T value) {
        int i = index(x, y, z);
        T old = palette.get(cells[i]);
        int id = palette.indexOf(value);
        if (id < 0) {
            id = palette.size();
            palette.add(value);
        }
        cells[i] = (short) id;
        return old;
    }

    public PalettedContainer<T> copy() {
        return new PalettedContainer<>(this);
    }

    /** The distinct values and the palette index of every cell, as a chunk is stored. */
    public List<T> palette() {
        return List.copyOf(palette);
    }

    public int[] indices() {
        int[] out = new int[cells.length];
        for (int i = 0; i < cells.length; i++) out[i] = cells[i];
        return out;
    }

    public static <T> PalettedContainer<T> of(List<T> palette, int[] indices) {
        int edge = Math.round((float) Math.cbrt(indices.length));
        PalettedContainer<T> out = new PalettedContainer<>(palette.getFirst(), edge);
        out.palette.clear();
        out.palette.addAll(palette);
        for (int i = 0; i < indices.length; i++) {
            if (indices[i] < 0 || indices[i] >= palette.size()) throw new IllegalArgumentException("palette index " + indices[i]);
            out.cells[i] = (short) indices[i];
        }
        return out;
    }

    @Override
    public String toString() {
        return "PalettedContainer" + palette + Arrays.hashCode(cells);
    }
}
