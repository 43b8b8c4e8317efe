// Stand-in for Minecraft's RegistryDataLoader: the world registries (key and element codec, in load order, so a
// registry's entries may refer to those loaded before it) and their loading from entries sent over the network:
// each element is parsed with its codec from NBT, registered in order, and the tags are bound from element indices;
// and from data pack files.
package net.minecraft.resources;

import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtAccounter;
import java.io.UncheckedIOException;
import java.io.InputStream;
import java.io.IOException;
import it.unimi.dsi.fastutil.ints.IntList;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.RegistrySynchronization;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagNetworkSerialization;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public final class RegistryDataLoader {
    public static final List<RegistryData<?>> WORLD_REGISTRIES = List.of(
            new RegistryData<>(Registries.NOISE, NormalNoise.NoiseParameters.DIRECT_CODEC),
            new RegistryData<>(Registries.PLACED_FEATURE, PlacedFeature.DIRECT_CODEC),
            new RegistryData<>(Registries.BIOME, Biome.DIRECT_CODEC),
            new RegistryData<>(Registries.STRUCTURE, Structure.DIRECT_CODEC),
            new RegistryData<>(Registries.STRUCTURE_SET, StructureSet.DIRECT_CODEC));
    /** The registries a server sends its clients, with the codecs of what clients keep. */
    public static final List<RegistryData<?>> SYNCHRONIZED_REGISTRIES = List.of(new RegistryData<>(Registries.BIOME, Biome.NETWORK_CODEC));
    public static final List<RegistryData<?>> DIMENSION_REGISTRIES = List.of(new RegistryData<>(Registries.LEVEL_STEM, LevelStem.CODEC));

    private RegistryDataLoader() {
    }

    public static CompletableFuture<RegistryAccess.Frozen> load(Map<ResourceKey<? extends Registry<?>>, NetworkedRegistryData> entries,
            ResourceProvider resources, List<HolderLookup.RegistryLookup<?>> context, List<RegistryData<?>> toLoad, Executor executor) {
        return CompletableFuture.supplyAsync(() -> {
            Map<ResourceKey<?>, Registry<?>> loaded = new LinkedHashMap<>();
            for (RegistryData<?> data : toLoad) {
                NetworkedRegistryData packed = entries.get(data.key());
                if (packed == null) {
                    throw new IllegalStateException("No entries sent for registry " + data.key().identifier());
                }
                List<Map.Entry<Identifier, Tag>> elements = new ArrayList<>();
                for (RegistrySynchronization.PackedRegistryEntry entry : packed.elements()) {
                    // An entry without data throws here, while Minecraft takes that element from
                    // the data packs both sides know.
                    elements.add(Map.entry(entry.id(), entry.data().orElseThrow(() -> new IllegalStateException("No data sent for " + entry.id()))));
                }
                loaded.put(data.key(), fill(data, elements, packed.tags().tags(), context, loaded));
            }
            return new RegistryAccess(loaded).freeze();
        }, executor);
    }

    /** Loads the registries from the data pack files below each registry's folder (NBT, one file per entry). */
    public static CompletableFuture<RegistryAccess.Frozen> load(ResourceManager resources, List<HolderLookup.RegistryLookup<?>> context,
            List<RegistryData<?>> toLoad, Executor executor) {
        return CompletableFuture.supplyAsync(() -> {
            Map<ResourceKey<?>, Registry<?>> loaded = new LinkedHashMap<>();
            for (RegistryData<?> data : toLoad) {
                String folder = data.key().identifier().getPath();
                List<Map.Entry<Identifier, Tag>> elements = new ArrayList<>();
                resources.listResources(folder, id -> true).forEach((file, resource) -> {
                    // Minecraft parses registry entry files as JSON; this stub reads each one as
                    // compressed NBT.
                    try (InputStream in = resource.open()) {
                        elements.add(Map.entry(Identifier.fromNamespaceAndPath(file.getNamespace(), file.getPath().substring(folder.length() + 1)),
                                NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap())));
                    } catch (IOException e) {
                        throw new UncheckedIOException("Cannot read " + file, e);
                    }
                });
                loaded.put(data.key(), fill(data, elements, Map.of(), context, loaded));
            }
            return new RegistryAccess(loaded).freeze();
        }, executor);
    }

    private static <T> Registry<T> fill(RegistryData<T> data, List<Map.Entry<Identifier, Tag>> elements, Map<Identifier, IntList> tags,
            List<HolderLookup.RegistryLookup<?>> context, Map<ResourceKey<?>, Registry<?>> loaded) {
        Registry<T> registry = new Registry<>(data.key());
        RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, HolderLookup.Provider.create(
                Stream.concat(Stream.concat(context.stream().filter(l -> !l.key().equals(data.key())), loaded.values().stream()), Stream.of(registry))));
        List<Holder<T>> byIndex = new ArrayList<>();
        for (Map.Entry<Identifier, Tag> entry : elements) {
            DataResult<T> value = data.elementCodec().parse(ops, entry.getValue());
            if (value.isError()) {
                // The first element that fails to parse throws here, while Minecraft gathers the
                // errors of every registry before failing the load.
                throw new IllegalStateException("Cannot load " + data.key().identifier() + " " + entry.getKey() + ": " + value.error().orElseThrow().message());
            }
            byIndex.add(registry.register(ResourceKey.create(data.key(), entry.getKey()), value.getOrThrow()));
        }
        tags.forEach((id, members) -> registry.bindTag(new TagKey<>(id.toString()),
                members.intStream().mapToObj(byIndex::get).toList()));
        return registry;
    }

    public record RegistryData<T>(ResourceKey<? extends Registry<T>> key, Codec<T> elementCodec) {
    }

    public record NetworkedRegistryData(List<RegistrySynchronization.PackedRegistryEntry> elements, TagNetworkSerialization.NetworkPayload tags) {
    }
}
