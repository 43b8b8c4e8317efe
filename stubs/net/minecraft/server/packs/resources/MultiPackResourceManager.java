// Stand-in for Minecraft's MultiPackResourceManager: the files of several packs, a later pack's file replacing an
// earlier one's.
package net.minecraft.server.packs.resources;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class MultiPackResourceManager implements CloseableResourceManager {
    private final List<PackResources> packs;

    /**
     * The pack type is ignored here; the real manager reads each pack only for the given type.
     */
    public MultiPackResourceManager(PackType type, List<PackResources> packs) {
        this.packs = List.copyOf(packs);
    }

    @Override
    public Optional<InputStream> open(Identifier name) {
        for (PackResources pack : packs.reversed()) {
            byte[] file = pack.files().get(name);
            if (file != null) {
                return Optional.of(new ByteArrayInputStream(file));
            }
        }
        return Optional.empty();
    }

    @Override
    public Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
        Map<Identifier, Resource> found = new LinkedHashMap<>();
        for (PackResources pack : packs) {
            pack.files().forEach((id, bytes) -> {
                if (id.getPath().startsWith(path + "/") && filter.test(id)) {
                    found.put(id, new Resource(pack.packId(), true, new ByteArrayInputStream(bytes)));
                }
            });
        }
        return found;
    }

    @Override
    public void close() {
        packs.forEach(PackResources::close);
    }
}
