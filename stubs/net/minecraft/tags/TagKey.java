// Stand-in for Minecraft's TagKey: names a tag; members are the blocks that list it.
package net.minecraft.tags;

public record TagKey<T>(String location) {
}
