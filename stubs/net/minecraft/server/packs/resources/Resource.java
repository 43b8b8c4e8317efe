// Stand-in for Minecraft's Resource: one file of one pack, with the pack it came from and its contents.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

import org.jspecify.annotations.Nullable;

public class Resource {
    private final String sourcePackId;
    private final boolean builtin;
    private final @Nullable InputStream stream;

    public Resource(String sourcePackId, boolean builtin) {
        this(sourcePackId, builtin, null);
    }

    public Resource(String sourcePackId, boolean builtin, @Nullable InputStream stream) {
        this.sourcePackId = sourcePackId;
        this.builtin = builtin;
        this.stream = stream;
    }

    @Override
    public String toString() {
        return "Resource from " + sourcePackId;
    }

    /** True for the game's and the mods' own resources, false for a resource pack's. */
    public boolean isBuiltin() {
        return builtin;
    }

    public InputStream open() throws IOException {
        if (stream == null) throw new IOException("no contents for a resource of " + sourcePackId);
        return stream;
    }
}
