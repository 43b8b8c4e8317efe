// Stand-in for Minecraft's RegistryFixedCodec: a holder that must be a registry entry, written as its id.
package net.minecraft.resources;

import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;

public final class RegistryFixedCodec {
    private RegistryFixedCodec() {
    }

    public static <E> Codec<Holder<E>> create(ResourceKey<? extends Registry<E>> registry) {
        return RegistryFileCodec.create(registry, null);
    }
}
