// Stand-in for Minecraft's ClientPacketListener: the connection's registries as the server sent them.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;

public class ClientPacketListener {
    private final RegistryAccess.Frozen registries;

    public ClientPacketListener(RegistryAccess.Frozen registries) {
        this.registries = registries;
    }

    public RegistryAccess.Frozen registryAccess() {
        return registries;
    }
}
