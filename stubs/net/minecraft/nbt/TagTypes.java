// Stand-in for Minecraft's NBT TagTypes: the tag kind for an id read from bytes.
package net.minecraft.nbt;

public final class TagTypes {
    private TagTypes() {
    }

    public static TagType<?> getType(int id) {
        return switch (id) {
            case 8 -> StringTag.TYPE;
            case 10 -> CompoundTag.TYPE;
            default -> throw new IllegalArgumentException("Unknown tag id " + id);
        };
    }
}
