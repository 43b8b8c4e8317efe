// Stand-in for Minecraft's ServerGamePacketListenerImpl: the server end of a player's connection (with NeoForge's
// channel check); constructing it attaches it to the player.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final Connection connection;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.player = player;
        this.connection = connection;
        player.connection = this;
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return connection.hasChannel(type.id());
    }

    public void send(CustomPacketPayload payload) {
        connection.sendToClient(payload);
    }

    public Connection getConnection() {
        return connection;
    }
}
