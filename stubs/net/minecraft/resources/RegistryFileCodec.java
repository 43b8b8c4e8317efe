// Stand-in for Minecraft's RegistryFileCodec: a holder written as its registry id when it has one and the ops
// reach that registry, else as the value itself; read back as the registry entry or a direct holder.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Registry;

import org.jspecify.annotations.Nullable;

public final class RegistryFileCodec {
    private RegistryFileCodec() {
    }

    public static <E> Codec<Holder<E>> create(ResourceKey<? extends Registry<E>> registry, @Nullable Codec<E> direct) {
        return Codec.of(new Codec.Encode<>() {
            public <T> DataResult<T> encode(DynamicOps<T> ops, Holder<E> holder) {
                Optional<ResourceKey<E>> key = holder.unwrapKey();
                if (key.isPresent() && ops instanceof RegistryOps<T> registryOps && registryOps.getter(registry).isPresent()) {
                    return DataResult.success(ops.createString(key.get().identifier().toString()));
                }
                if (direct == null) {
                    return DataResult.error(() -> "Not a registered " + registry.identifier() + " entry: " + holder);
                }
                return direct.encodeStart(ops, holder.value());
            }
        }, new Codec.Decode<>() {
            public <T> DataResult<Holder<E>> decode(DynamicOps<T> ops, T input) {
                DataResult<String> id = ops.getStringValue(input);
                if (id.isError()) {
                    if (direct == null) {
                        return DataResult.error(() -> "Expected a " + registry.identifier() + " id");
                    }
                    return direct.parse(ops, input).map(Holder::direct);
                }
                Optional<HolderGetter<E>> getter = ops instanceof RegistryOps<T> registryOps ? registryOps.getter(registry) : Optional.empty();
                // With ops that are not RegistryOps, a string input fails here, while Minecraft
                // then parses any input as an inline value.
                if (getter.isEmpty()) {
                    return DataResult.error(() -> "No registry " + registry.identifier() + " to look up " + id.getOrThrow());
                }
                Identifier location = Identifier.tryParse(id.getOrThrow());
                if (location == null) {
                    // A string that is not a valid id fails here, while Minecraft falls back to
                    // parsing it as an inline value.
                    return DataResult.error(() -> "Bad id " + id.getOrThrow());
                }
                return getter.get().get(ResourceKey.create(registry, location))
                        .<DataResult<Holder<E>>>map(DataResult::success)
                        .orElseGet(() -> DataResult.error(() -> "Unknown " + registry.identifier() + " entry " + location));
            }
        });
    }
}
