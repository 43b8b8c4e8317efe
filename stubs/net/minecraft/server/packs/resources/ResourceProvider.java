// Stand-in for Minecraft's ResourceProvider: where registry loading finds resource files; EMPTY has none.
package net.minecraft.server.packs.resources;

public interface ResourceProvider {
    ResourceProvider EMPTY = new ResourceProvider() {
    };
}
