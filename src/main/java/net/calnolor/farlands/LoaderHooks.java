package net.calnolor.farlands;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.biome.Biome;

/**
 * Hooks the loader module can replace. Defaults are harmless: vanilla
 * encoding and registries, no biome modifiers, and no networking.
 */
public final class LoaderHooks {
    /**
     * By default, biomes are encoded with vanilla's direct biome codec.
     */
    public static volatile BiFunction<Biome, DynamicOps<Tag>, DataResult<Tag>> biomeEncoder =
            (biome, ops) -> Biome.DIRECT_CODEC.encodeStart(ops, biome);
    /** World registries to load. */
    public static volatile Supplier<List<RegistryDataLoader.RegistryData<?>>> worldRegistries =
            () -> RegistryDataLoader.WORLD_REGISTRIES;
    /** Applies biome modifiers to the given registry access. */
    public static volatile Consumer<RegistryAccess> biomeModifiers = access -> {};
    /**
     * By default, no player can receive payloads and sends are dropped, so callers should check
     * canReceive before sending.
     */
    public static volatile BiPredicate<ServerPlayer, CustomPacketPayload.Type<?>> canReceive = (player, type) -> false;
    public static volatile BiConsumer<ServerPlayer, CustomPacketPayload> sender = (player, payload) -> {};
    public static volatile Consumer<CustomPacketPayload> clientSender = payload -> {};

    private LoaderHooks() {
    }
}
