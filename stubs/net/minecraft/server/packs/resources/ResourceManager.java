// Stand-in for Minecraft's ResourceManager: resources by name; Empty.INSTANCE holds none.
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public interface ResourceManager {
    Optional<InputStream> open(Identifier name);

    default Optional<Resource> getResource(Identifier name) {
        return open(name).map(in -> new Resource("mod_resources", true, in));
    }

    enum Empty implements ResourceManager {
        INSTANCE;

        @Override public Optional<InputStream> open(Identifier name) { return Optional.empty(); }
    }
}
