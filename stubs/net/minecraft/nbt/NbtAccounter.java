// Stand-in for Minecraft's NbtAccounter: the byte quota for reading NBT (here only the unlimited one).
package net.minecraft.nbt;

public final class NbtAccounter {
    private NbtAccounter() {
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter();
    }
}
