// Stand-in for Minecraft's Registry: keyed entries with numeric ids in registration order.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

import org.jspecify.annotations.Nullable;

public class Registry<T> implements HolderLookup.RegistryLookup<T>, Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceKey<T>, Holder.Reference<T>> byKey = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<T> byId = new ArrayList<>();
    private final Map<T, Integer> ids = new IdentityHashMap<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    public Holder.Reference<T> register(ResourceKey<T> entry, T value) {
        // Only duplicate keys are rejected; Minecraft's registries also refuse registration once
        // frozen.
        if (byKey.containsKey(entry)) throw new IllegalStateException("Duplicate registry entry " + entry);
        Holder.Reference<T> reference = new Holder.Reference<>(entry, value);
        byKey.put(entry, reference);
        byValue.put(value, reference);
        ids.put(value, byId.size());
        byId.add(value);
        return reference;
    }

    @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> entry) { return Optional.ofNullable(byKey.get(entry)); }

    public Optional<Holder.Reference<T>> get(Identifier id) {
        return get(ResourceKey.create(key, id));
    }

    public @Nullable T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id) : null;
    }

    public @Nullable Identifier getKey(T value) {
        Holder.Reference<T> reference = byValue.get(value);
        return reference == null ? null : reference.key().identifier();
    }

    /** Names the members of a tag, replacing the tag's earlier members. */
    public void bindTag(TagKey<T> tag, List<Holder<T>> members) {
        tags.put(tag, new HolderSet.Named<>(tag, members));
    }

    public Stream<HolderSet.Named<T>> getTags() {
        return tags.values().stream();
    }

    public int getId(T value) {
        return ids.getOrDefault(value, -1);
    }

    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    public Stream<T> stream() { return byId.stream(); }

    public int size() { return byId.size(); }

    @Override public Stream<Holder.Reference<T>> listElements() { return byKey.values().stream(); }

    @Override public java.util.Iterator<T> iterator() { return byId.iterator(); }
}
