// Stand-in for Minecraft's PackResources: one opened data pack, its files by id (namespace and path).
package net.minecraft.server.packs;

import java.util.Map;

import net.minecraft.resources.Identifier;

public class PackResources implements AutoCloseable {
    private final String id;
    private final Map<Identifier, byte[]> files;

    public PackResources(String id, Map<Identifier, byte[]> files) {
        this.id = id;
        this.files = Map.copyOf(files);
    }

    public String packId() {
        return id;
    }

    public Map<Identifier, byte[]> files() {
        return files;
    }

    @Override
    public void close() {
    }
}
