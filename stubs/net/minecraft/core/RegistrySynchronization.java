// Stand-in for Minecraft's RegistrySynchronization: the packed form of one registry entry sent to clients.
package net.minecraft.core;

import net.minecraft.tags.TagNetworkSerialization;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.RegistryDataLoader;
import java.util.Map;
import java.util.List;
import java.util.LinkedHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import com.mojang.serialization.DynamicOps;
import java.util.Optional;

import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;

public final class RegistrySynchronization {
    private RegistrySynchronization() {
    }

    /** The synchronized registries of a server as sent to a joining client: each entry written with the sync codec. */
    public static Map<ResourceKey<? extends Registry<?>>, RegistryDataLoader.NetworkedRegistryData> packRegistries(DynamicOps<Tag> ops, RegistryAccess access) {
        Map<ResourceKey<? extends Registry<?>>, RegistryDataLoader.NetworkedRegistryData> packed = new LinkedHashMap<>();
        for (RegistryDataLoader.RegistryData<?> data : RegistryDataLoader.SYNCHRONIZED_REGISTRIES) {
            packed.put(data.key(), pack(data, ops, access));
        }
        return packed;
    }

    private static <T> RegistryDataLoader.NetworkedRegistryData pack(RegistryDataLoader.RegistryData<T> data, DynamicOps<Tag> ops, RegistryAccess access) {
        Registry<T> registry = access.lookupOrThrow(data.key());
        List<PackedRegistryEntry> entries = new ArrayList<>();
        // Every entry always carries its encoded data here, unlike the game, which leaves the data
        // empty for entries the client already has from a known pack.
        registry.listElements().forEach(entry -> entries.add(new PackedRegistryEntry(entry.key().identifier(),
                Optional.of(data.elementCodec().encodeStart(ops, entry.value()).getOrThrow()))));
        Map<Identifier, IntList> tags = new LinkedHashMap<>();
        registry.getTags().forEach(tag -> tags.put(Identifier.parse(tag.key().location()),
                IntArrayList.toList(tag.stream().mapToInt(holder -> registry.getId(holder.value())))));
        return new RegistryDataLoader.NetworkedRegistryData(entries, new TagNetworkSerialization.NetworkPayload(tags));
    }

    public record PackedRegistryEntry(Identifier id, Optional<Tag> data) {
    }
}
