// Stand-in for Minecraft's NBT NumericTag: a tag holding one number.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    Number box();
}
