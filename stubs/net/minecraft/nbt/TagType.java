// Stand-in for Minecraft's NBT TagType: the id of a tag kind and how to read its payload.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.IOException;

public final class TagType<T extends Tag> {
    public interface Reader<T> {
        T load(DataInput in) throws IOException;
    }

    private final byte id;
    private final Reader<T> reader;

    public TagType(int id, Reader<T> reader) {
        this.id = (byte) id;
        this.reader = reader;
    }

    public byte getId() { return id; }

    public T load(DataInput in) throws IOException {
        return reader.load(in);
    }
}
