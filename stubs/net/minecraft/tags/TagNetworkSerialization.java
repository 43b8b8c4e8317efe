// Stand-in for Minecraft's TagNetworkSerialization: a registry's tags as lists of element indices.
package net.minecraft.tags;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.Map;

import net.minecraft.resources.Identifier;

public final class TagNetworkSerialization {
    private TagNetworkSerialization() {
    }

    public record NetworkPayload(Map<Identifier, IntList> tags) {
    }
}
