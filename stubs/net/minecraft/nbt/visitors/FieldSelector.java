// Stand-in for Minecraft's FieldSelector: a top-level field of a given tag type to collect.
package net.minecraft.nbt.visitors;

import net.minecraft.nbt.TagType;

public record FieldSelector(TagType<?> type, String name) {
}
