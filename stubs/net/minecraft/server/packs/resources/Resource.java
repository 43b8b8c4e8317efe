// Stand-in for Minecraft's Resource: one file of one pack, with the pack it came from.
package net.minecraft.server.packs.resources;

public class Resource {
    private final String sourcePackId;
    private final boolean builtin;

    public Resource(String sourcePackId, boolean builtin) {
        this.sourcePackId = sourcePackId;
        this.builtin = builtin;
    }

    public String sourcePackId() {
        return sourcePackId;
    }

    /** True for the game's and the mods' own resources, false for a resource pack's. */
    public boolean isBuiltin() {
        return builtin;
    }
}
