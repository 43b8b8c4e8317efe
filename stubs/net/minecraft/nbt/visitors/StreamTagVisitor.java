// Stand-in for Minecraft's StreamTagVisitor: sees a stored tag without it being loaded as a chunk.
package net.minecraft.nbt.visitors;

import net.minecraft.nbt.CompoundTag;

public interface StreamTagVisitor {
    void visit(CompoundTag root);
}
