// Stand-in for Minecraft's CollectFields: copies only the selected fields of a visited tag.
package net.minecraft.nbt.visitors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public class CollectFields implements StreamTagVisitor {
    private final FieldSelector[] selectors;
    private Tag result;

    public CollectFields(FieldSelector... selectors) {
        this.selectors = selectors;
    }

    @Override
    public void visit(CompoundTag root) {
        CompoundTag collected = new CompoundTag();
        for (FieldSelector selector : selectors) {
            Tag tag = root.get(selector.name());
            if (tag != null && tag.getType() == selector.type()) {
                collected.put(selector.name(), tag.copy());
            }
        }
        result = collected;
    }

    /** Null until a tag was visited (no stored data). */
    public Tag getResult() {
        return result;
    }
}
