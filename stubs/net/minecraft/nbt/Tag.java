// Stand-in for Minecraft's NBT Tag: a typed value that writes itself as bytes.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte getId();

    TagType<?> getType();

    void write(DataOutput out) throws IOException;

    Tag copy();
}
