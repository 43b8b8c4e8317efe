// Stand-in for NeoForge's NetworkRegistry: the payload channels registered through PayloadRegistrar and
// RegisterClientPayloadHandlersEvent (protocol version, optional flag, direction, stream codec and handlers).
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import org.jspecify.annotations.Nullable;

public final class NetworkRegistry {
    private static final Map<Identifier, Channel<?>> CHANNELS = new ConcurrentHashMap<>();

    private NetworkRegistry() {
    }

    public static Map<Identifier, Channel<?>> channels() {
        return CHANNELS;
    }

    public static @Nullable Channel<?> channel(Identifier id) {
        return CHANNELS.get(id);
    }

    static <T extends CustomPacketPayload> void add(CustomPacketPayload.Type<T> type, String version, boolean optional, boolean toClient,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, @Nullable IPayloadHandler<T> serverHandler) {
        // A second registration under the same id silently replaces the first here, whereas
        // NeoForge rejects duplicate payload registrations.
        CHANNELS.put(type.id(), new Channel<>(version, optional, toClient, codec, serverHandler, null, HandlerThread.MAIN));
    }

    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void setClientHandler(CustomPacketPayload.Type<T> type, HandlerThread thread, IPayloadHandler<T> handler) {
        Channel<T> channel = (Channel<T>) CHANNELS.get(type.id());
        if (channel == null || !channel.toClient()) {
            throw new IllegalStateException("No play-to-client payload registered for " + type.id());
        }
        CHANNELS.put(type.id(), new Channel<>(channel.version(), channel.optional(), true, channel.codec(), null, handler, thread));
    }

    public record Channel<T>(String version, boolean optional, boolean toClient, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                             @Nullable IPayloadHandler<T> serverHandler, @Nullable IPayloadHandler<T> clientHandler, HandlerThread clientThread) {
    }
}
