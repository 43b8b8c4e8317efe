// Stand-in for Minecraft's RegistryAccess: the set of registries of a world, looked up by registry key.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;

public class RegistryAccess implements HolderLookup.Provider {
    protected final Map<ResourceKey<?>, Registry<?>> registries;

    public RegistryAccess(Map<ResourceKey<?>, Registry<?>> registries) {
        this.registries = new LinkedHashMap<>(registries);
    }

    @SuppressWarnings("unchecked")
    public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        Registry<?> registry = registries.get(key);
        if (registry == null) throw new IllegalStateException("Missing registry " + key);
        return (Registry<T>) registry;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return Optional.ofNullable((Registry<T>) registries.get(key));
    }

    public Stream<RegistryEntry<?>> registries() {
        return registries.values().stream().map(RegistryAccess::entry);
    }

    private static <T> RegistryEntry<T> entry(Registry<T> registry) {
        return new RegistryEntry<>(registry.key(), registry);
    }

    public Stream<HolderLookup.RegistryLookup<?>> listRegistries() {
        return registries.values().stream().map(r -> r);
    }

    /**
     * Only wraps the same registries in a Frozen and does not freeze them, unlike Minecraft, whose
     * freeze also freezes each registry.
     */
    public Frozen freeze() { return new Frozen(registries); }

    public record RegistryEntry<T>(ResourceKey<? extends Registry<T>> key, Registry<T> value) {
    }

    /** Registries gathered from several places (for example loaded ones over built-in ones). */
    public static class ImmutableRegistryAccess extends RegistryAccess {
        public ImmutableRegistryAccess(Map<? extends ResourceKey<?>, ? extends Registry<?>> registries) { super(new LinkedHashMap<>(registries)); }
    }

    /** Registries that no longer change. */
    public static class Frozen extends RegistryAccess {
        public Frozen(Map<ResourceKey<?>, Registry<?>> registries) { super(registries); }

        @Override public Frozen freeze() { return this; }
    }
}
