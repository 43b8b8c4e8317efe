// Stand-in for Minecraft's RegistryCodecs: a holder set written as the list of its holders.
package net.minecraft.core;

import com.mojang.serialization.Codec;

import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.resources.ResourceKey;

public final class RegistryCodecs {
    private RegistryCodecs() {
    }

    public static <E> Codec<HolderSet<E>> homogeneousList(ResourceKey<? extends Registry<E>> registry, Codec<E> direct) {
        return RegistryFileCodec.create(registry, direct).listOf().xmap(HolderSet::direct, set -> set.stream().toList());
    }
}
