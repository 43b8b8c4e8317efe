// Stand-in for Minecraft's network Connection: an in-memory link between a server and one client. Each payload
// is encoded to bytes with its registered stream codec (preceded by its channel id), decoded from those bytes on
// the other side and handed to that side's handler: on the side's main thread (an Executor) or, for
// HandlerThread.NETWORK, at once on the sending thread, which plays the network thread. A client without the
// mod negotiates no channel; one that has it negotiates every registered channel.
package net.minecraft.network;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.HandlerThread;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.jspecify.annotations.Nullable;

public final class Connection {
    private final Executor serverThread;
    private final Executor clientThread;
    private final Set<Identifier> channels;
    private volatile @Nullable Player serverPlayer;
    private volatile @Nullable Player clientPlayer;
    private volatile boolean open = true;
    /** What the client received, as decoded, in order. */
    public final List<CustomPacketPayload> receivedByClient = new CopyOnWriteArrayList<>();

    public Connection(Executor serverThread, Executor clientThread, boolean clientHasMod) {
        this.serverThread = serverThread;
        this.clientThread = clientThread;
        NetworkRegistry.channels().forEach((id, channel) -> {
            if (!clientHasMod && !channel.optional()) {
                throw new IllegalStateException("Client lacks the required channel " + id);
            }
        });
        this.channels = clientHasMod ? Set.copyOf(NetworkRegistry.channels().keySet()) : Set.of();
    }

    public void setPlayers(@Nullable Player serverPlayer, @Nullable Player clientPlayer) {
        this.serverPlayer = serverPlayer;
        this.clientPlayer = clientPlayer;
    }

    public boolean hasChannel(Identifier id) {
        return channels.contains(id);
    }

    public void disconnect() {
        open = false;
    }

    public void sendToClient(CustomPacketPayload payload) {
        send(payload, true);
    }

    public void sendToServer(CustomPacketPayload payload) {
        send(payload, false);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void send(CustomPacketPayload payload, boolean toClient) {
        Identifier id = payload.type().id();
        NetworkRegistry.Channel channel = NetworkRegistry.channel(id);
        if (channel == null || channel.toClient() != toClient) {
            throw new IllegalStateException("No " + (toClient ? "play-to-client" : "play-to-server") + " channel " + id);
        }
        if (!hasChannel(id)) {
            throw new IllegalStateException("The other side has no channel " + id);
        }
        if (!open) {
            return;
        }
        RegistryFriendlyByteBuf out = new RegistryFriendlyByteBuf(Unpooled.buffer());
        out.writeUtf(id.toString(), 32767);
        channel.codec().encode(out, payload);
        byte[] wire = ByteBufUtil.getBytes(out);

        RegistryFriendlyByteBuf in = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(wire));
        NetworkRegistry.Channel received = NetworkRegistry.channel(Identifier.parse(in.readUtf(32767)));
        Object decoded = received.codec().decode(in);
        if (in.isReadable()) {
            throw new IllegalStateException(in.readableBytes() + " bytes left after reading payload " + id);
        }
        IPayloadHandler handler = toClient ? received.clientHandler() : received.serverHandler();
        if (handler == null) {
            throw new IllegalStateException("No handler for payload " + id);
        }
        if (toClient) {
            receivedByClient.add((CustomPacketPayload) decoded);
        }
        Player player = toClient ? clientPlayer : serverPlayer;
        Runnable task = () -> handler.handle(decoded, () -> player);
        if (toClient && received.clientThread() == HandlerThread.NETWORK) {
            task.run();
        } else {
            (toClient ? clientThread : serverThread).execute(task);
        }
    }
}
