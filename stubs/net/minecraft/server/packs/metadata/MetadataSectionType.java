// Stand-in for Minecraft's MetadataSectionType: a named metadata section kind, and a section read with its value.
package net.minecraft.server.packs.metadata;

public record MetadataSectionType<T>(String name) {
    public record WithValue<T>(MetadataSectionType<T> type, T value) {
    }
}
