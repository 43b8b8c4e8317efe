// Stand-in for NeoForge's ClientPacketDistributor: sends payloads to the server over the host's connection.
package net.neoforged.neoforge.client.network;

import java.util.function.Consumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPacketDistributor {
    /** Where sent payloads go; the host connects it to its server. */
    public static Consumer<CustomPacketPayload> connection = payload -> {
        throw new IllegalStateException("not connected");
    };

    private ClientPacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload) {
        connection.accept(payload);
    }
}
