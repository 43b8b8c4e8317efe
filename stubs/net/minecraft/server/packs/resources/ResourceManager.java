// Stand-in for Minecraft's ResourceManager: resources by name; Empty.INSTANCE holds none.
package net.minecraft.server.packs.resources;

import java.util.function.Predicate;
import java.util.Map;
import java.io.InputStream;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public interface ResourceManager {
    Optional<InputStream> open(Identifier name);

    /** The files below a folder (path), by id. */
    default Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
        return Map.of();
    }

    default Optional<Resource> getResource(Identifier name) {
        return open(name).map(in -> new Resource("mod_resources", true, in));
    }

    enum Empty implements ResourceManager {
        INSTANCE;

        @Override public Optional<InputStream> open(Identifier name) { return Optional.empty(); }
    }
}
