// Stand-in for Minecraft's NBT TagTypes: the tag kind for an id read from bytes.
package net.minecraft.nbt;

public final class TagTypes {
    private TagTypes() {
    }

    public static TagType<?> getType(int id) {
        return switch (id) {
            case 1 -> ByteTag.TYPE;
            case 3 -> IntTag.TYPE;
            case 4 -> LongTag.TYPE;
            case 5 -> FloatTag.TYPE;
            case 6 -> DoubleTag.TYPE;
            case 8 -> StringTag.TYPE;
            case 9 -> ListTag.TYPE;
            case 11 -> IntArrayTag.TYPE;
            case 10 -> CompoundTag.TYPE;
            default -> throw new IllegalArgumentException("Unknown tag id " + id);
        };
    }
}
