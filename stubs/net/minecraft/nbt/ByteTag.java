// Stand-in for Minecraft's NBT ByteTag: one byte value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ByteTag(byte value) implements NumericTag {
    public static final TagType<ByteTag> TYPE = new TagType<>(1, in -> new ByteTag(in.readByte()));

    /**
     * Makes a new tag on each call, unlike Minecraft, whose valueOf returns shared cached tags.
     */
    public static ByteTag valueOf(byte value) {
        return new ByteTag(value);
    }

    @Override public byte getId() { return TYPE.getId(); }
    @Override public TagType<?> getType() { return TYPE; }
    @Override public void write(DataOutput out) throws IOException { out.writeByte(value); }
    @Override public Tag copy() { return this; }
    @Override public Number box() { return value; }
}
