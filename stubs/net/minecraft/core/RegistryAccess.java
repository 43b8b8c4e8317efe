// Stand-in for Minecraft's RegistryAccess: the set of registries of a world, looked up by registry key.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;

public class RegistryAccess {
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

    public Frozen freeze() { return new Frozen(registries); }

    /** Registries that no longer change. */
    public static class Frozen extends RegistryAccess {
        public Frozen(Map<ResourceKey<?>, Registry<?>> registries) { super(registries); }

        @Override public Frozen freeze() { return this; }
    }
}
