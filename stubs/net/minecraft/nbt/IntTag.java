// Stand-in for Minecraft's NBT IntTag: one int value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record IntTag(int value) implements NumericTag {
    public static final TagType<IntTag> TYPE = new TagType<>(3, in -> new IntTag(in.readInt()));

    /**
     * Makes a new tag on each call, unlike Minecraft, which shares cached tags for small values.
     */
    public static IntTag valueOf(int value) {
        return new IntTag(value);
    }

    @Override public byte getId() { return TYPE.getId(); }
    @Override public TagType<?> getType() { return TYPE; }
    @Override public void write(DataOutput out) throws IOException { out.writeInt(value); }
    @Override public Tag copy() { return this; }
    @Override public Number box() { return value; }
}
