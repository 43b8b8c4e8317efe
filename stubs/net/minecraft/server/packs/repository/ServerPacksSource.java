// Stand-in for Minecraft's ServerPacksSource: the built-in "vanilla" data pack, whose files are the stand-in
// world's worldgen entries (WorldgenBootstrap) written with their registry codecs as NBT, at
// "<registry path>/<entry path>" as in a data pack.
package net.minecraft.server.packs.repository;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.data.worldgen.WorldgenBootstrap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.packs.PackResources;

public final class ServerPacksSource {
    private ServerPacksSource() {
    }

    public static PackRepository createVanillaTrustedRepository() {
        return new PackRepository(Map.of("vanilla", ServerPacksSource::vanilla));
    }

    private static PackResources vanilla() {
        RegistryAccess builtIn = WorldgenBootstrap.registries();
        RegistryOps<Tag> ops = builtIn.createSerializationContext(NbtOps.INSTANCE);
        Map<Identifier, byte[]> files = new LinkedHashMap<>();
        for (RegistryDataLoader.RegistryData<?> data : RegistryDataLoader.WORLD_REGISTRIES) {
            write(data, builtIn, ops, files);
        }
        return new PackResources("vanilla", files);
    }

    private static <T> void write(RegistryDataLoader.RegistryData<T> data, RegistryAccess builtIn, RegistryOps<Tag> ops, Map<Identifier, byte[]> files) {
        Registry<T> registry = builtIn.lookupOrThrow(data.key());
        registry.listElements().forEach(entry -> {
            Identifier id = entry.key().identifier();
            Tag tag = data.elementCodec().encodeStart(ops, entry.value()).getOrThrow();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                // Entries are stored here as gzip-compressed NBT, whereas vanilla's own data pack
                // holds these registry entries as JSON files.
                NbtIo.writeCompressed((CompoundTag) tag, bytes);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            files.put(Identifier.fromNamespaceAndPath(id.getNamespace(), data.key().identifier().getPath() + "/" + id.getPath()), bytes.toByteArray());
        });
    }
}
