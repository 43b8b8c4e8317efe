// Stand-in for Minecraft's RegistryLayer: the layers of a server's registries; the static layer holds the built-in
// registries (blocks, material rules) that data packs do not change.
package net.minecraft.server;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.LayeredRegistryAccess;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.WorldgenBootstrap;
import net.minecraft.resources.ResourceKey;

public enum RegistryLayer {
    STATIC,
    WORLD,
    DIMENSIONS,
    RELOADABLE;

    public static LayeredRegistryAccess<RegistryLayer> createRegistryAccess() {
        Map<ResourceKey<?>, Registry<?>> builtIn = new LinkedHashMap<>();
        builtIn.put(Registries.BLOCK, BuiltInRegistries.BLOCK);
        builtIn.put(Registries.MATERIAL_RULE, WorldgenBootstrap.registries().lookupOrThrow(Registries.MATERIAL_RULE));
        Map<RegistryLayer, RegistryAccess.Frozen> layers = new EnumMap<>(RegistryLayer.class);
        layers.put(STATIC, new RegistryAccess(builtIn).freeze());
        return new LayeredRegistryAccess<>(layers);
    }
}
