package net.calnolor.farlands.net;

import java.net.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import net.calnolor.farlands.FarlandsServerConfig;
import net.calnolor.farlands.client.RemoteWorldgen;
import net.calnolor.farlands.neoforge.FarlandsEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.RegistryLayer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Plays the host for the multiplayer tests: a stand-in dedicated server (seed 42) with the server config file
 * given, the mod's listeners registered by FarlandsEvents on this host's buses, and the game's client joining it
 * as a remote player over an in-memory connection.
 */
public final class Multiplayer implements AutoCloseable {
    /** The client's game folder, shared by the tests: its background work may still write there after a test. */
    private static final Path CLIENT_DIR = clientDir();

    public final IEventBus modBus = BusBuilder.builder().build();
    public final IEventBus gameBus = BusBuilder.builder().build();
    public final MinecraftServer server;
    public final ServerLevel overworld;
    public final Minecraft client = Minecraft.getInstance();
    public ServerPlayer player;
    public Connection connection;

    public Multiplayer(Path dir, String serverConfig) throws Exception {
        FarlandsEvents.registerCommon(modBus, gameBus);
        FarlandsEvents.registerClient(modBus, gameBus);
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterClientPayloadHandlersEvent());
        Path configDir = Files.createDirectories(dir.resolve("serverconfig"));
        Files.writeString(configDir.resolve("calnolor-server.toml"), serverConfig);
        new ModConfig(ModConfig.Type.SERVER, FarlandsServerConfig.SPEC, new ModContainer("calnolor", modBus), "calnolor-server.toml").load(configDir);
        server = new MinecraftServer(null, null, null, null, Optional.empty(), Proxy.NO_PROXY, null, null, null, false, null);
        overworld = new ServerLevel(server, null, dir.resolve("region"), null, Level.OVERWORLD, null, false, 42L, null, true);
        server.addLevel(overworld);
        server.start();
        client.gameDirectory = CLIENT_DIR.toFile();
        client.singleplayerServer = null;
    }

    private static Path clientDir() {
        try {
            Path dir = Files.createTempDirectory("calnolor-client");
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try (var files = Files.walk(dir)) {
                    files.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                } catch (java.io.IOException ignored) {
                }
            }));
            return dir;
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** The client connects (with or without the mod's channels) and its player logs in. */
    public ServerPlayer join(boolean clientHasMod) {
        connection = new Connection(server, client::execute, clientHasMod);
        player = new ServerPlayer(overworld, "Remote", 0);
        new ServerGamePacketListenerImpl(server, connection, player);
        connection.setPlayers(player, null);
        client.connection = new ClientPacketListener(RegistryLayer.createRegistryAccess().getAccessForLoading(RegistryLayer.WORLD), connection);
        server.submit(() -> {
            server.getPlayerList().placeNewPlayer(player);
            gameBus.post(new PlayerEvent.PlayerLoggedInEvent(player));
        }).join();
        return player;
    }

    /** The client's own level of the overworld. */
    public ClientLevel clientLevel() {
        return new ClientLevel(Level.OVERWORLD, DimensionType.OVERWORLD, client.getConnection().registryAccess());
    }

    /** Runs the client's main-thread tasks until the condition holds; false after 10 s. */
    public boolean await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; Thread.sleep(5)) {
            client.runTasks();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** The server stops and NeoForge unloads its server config. */
    @Override
    public void close() {
        // What the client queued while connected (biome requests) goes out before it leaves.
        client.runTasks();
        if (player != null) {
            player.disconnect();
        }
        client.connection = null;
        RemoteWorldgen.tick(client);
        server.halt();
        gameBus.post(new ServerStoppedEvent(server));
        FarlandsServerConfig.SPEC.acceptConfig(null);
    }
}
