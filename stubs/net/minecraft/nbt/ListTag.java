// Stand-in for Minecraft's NBT ListTag: a list of tags of one kind, written as (element id, count, payloads).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    /**
     * Reads with no accounter or depth limit, unlike the game's ListTag loading.
     */
    public static final TagType<ListTag> TYPE = new TagType<>(9, in -> {
        byte id = in.readByte();
        int size = in.readInt();
        ListTag list = new ListTag();
        TagType<?> element = size > 0 ? TagTypes.getType(id) : null;
        for (int i = 0; i < size; i++) {
            list.add(element.load(in));
        }
        return list;
    });

    private final List<Tag> tags = new ArrayList<>();

    @Override
    public Tag get(int index) {
        return tags.get(index);
    }

    @Override
    public int size() {
        return tags.size();
    }

    @Override
    public void add(int index, Tag tag) {
        if (!tags.isEmpty() && tags.getFirst().getId() != tag.getId()) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + tags.getFirst().getId());
        }
        tags.add(index, tag);
    }

    @Override
    public Tag set(int index, Tag tag) {
        return tags.set(index, tag);
    }

    @Override
    public Tag remove(int index) {
        return tags.remove(index);
    }

    public CompoundTag getCompoundOrEmpty(int index) {
        return index >= 0 && index < size() && tags.get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public String getStringOr(int index, String fallback) {
        return index >= 0 && index < size() && tags.get(index) instanceof StringTag s ? s.value() : fallback;
    }

    @Override public byte getId() { return TYPE.getId(); }
    @Override public TagType<?> getType() { return TYPE; }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(tags.isEmpty() ? 0 : tags.getFirst().getId());
        out.writeInt(tags.size());
        for (Tag tag : tags) {
            tag.write(out);
        }
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : tags) {
            copy.add(tag.copy());
        }
        return copy;
    }
}
