// Stand-in for Minecraft's Resource: one opened resource of a pack.
package net.minecraft.server.packs.resources;

import java.io.InputStream;

public final class Resource {
    private final InputStream stream;

    public Resource(InputStream stream) {
        this.stream = stream;
    }

    public InputStream open() {
        return stream;
    }
}
