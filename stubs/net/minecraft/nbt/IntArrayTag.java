// Stand-in for Minecraft's NBT IntArrayTag: a length-prefixed int array.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class IntArrayTag implements Tag {
    public static final TagType<IntArrayTag> TYPE = new TagType<>(11, in -> {
        int[] values = new int[in.readInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        return new IntArrayTag(values);
    });

    private final int[] values;

    public IntArrayTag(int[] values) {
        this.values = values;
    }

    public int[] getAsIntArray() {
        return values;
    }

    @Override public byte getId() { return TYPE.getId(); }
    @Override public TagType<?> getType() { return TYPE; }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(values.length);
        for (int value : values) {
            out.writeInt(value);
        }
    }

    @Override public Tag copy() { return new IntArrayTag(values.clone()); }
    @Override public boolean equals(Object o) { return o instanceof IntArrayTag other && Arrays.equals(values, other.values); }
    @Override public int hashCode() { return Arrays.hashCode(values); }
    /**
     * Prints in the style [1, 2], unlike the game, which prints SNBT such as [I;1,2].
     */
    @Override public String toString() { return Arrays.toString(values); }
}
