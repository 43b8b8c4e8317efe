// Stand-in for Minecraft's ClientPacketListener: the connection's registries as the server sent them.
package net.minecraft.client.multiplayer;

import org.jspecify.annotations.Nullable;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.Connection;
import net.minecraft.core.RegistryAccess;

/**
 * Built without a connection, send throws IllegalStateException; Minecraft's listener is always
 * created with its connection.
 */
public class ClientPacketListener {
    private final RegistryAccess.Frozen registries;

    private final @Nullable Connection connection;

    public ClientPacketListener(RegistryAccess.Frozen registries) {
        this(registries, null);
    }

    public ClientPacketListener(RegistryAccess.Frozen registries, @Nullable Connection connection) {
        this.registries = registries;
        this.connection = connection;
    }

    public void send(CustomPacketPayload payload) {
        if (connection == null) {
            throw new IllegalStateException("Not connected to a server");
        }
        connection.sendToServer(payload);
    }

    public RegistryAccess.Frozen registryAccess() {
        return registries;
    }
}
