// Stand-in for NeoForge's ClientPacketDistributor: sends payloads from the client to the server it is connected to.
package net.neoforged.neoforge.client.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPacketDistributor {
    private ClientPacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ClientPacketListener listener = Minecraft.getInstance().getConnection();
        if (listener == null) {
            throw new IllegalStateException("Cannot send " + payload.type().id() + " without a connection");
        }
        listener.send(payload);
        for (CustomPacketPayload more : payloads) {
            listener.send(more);
        }
    }
}
