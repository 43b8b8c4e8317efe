// Stand-in for Minecraft's LayeredRegistryAccess: registries in ordered layers; loading a layer sees the layers
// before it.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;

public class LayeredRegistryAccess<T extends Enum<T>> {
    private final Map<T, RegistryAccess.Frozen> layers;

    public LayeredRegistryAccess(Map<T, RegistryAccess.Frozen> layers) {
        this.layers = layers;
    }

    public RegistryAccess.Frozen getAccessForLoading(T layer) {
        Map<ResourceKey<?>, Registry<?>> before = new LinkedHashMap<>();
        layers.forEach((key, access) -> {
            if (key.ordinal() < layer.ordinal()) {
                access.registries().forEach(entry -> before.put(entry.key(), entry.value()));
            }
        });
        return new RegistryAccess(before).freeze();
    }
}
