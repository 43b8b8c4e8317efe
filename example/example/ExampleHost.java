// The example host: plays the game's part for the mod on the stand-ins. It builds the mod and game
// buses, constructs the @Mod class as NeoForge does, loads the config files, runs a stand-in
// singleplayer world with one player and reads lines from standard input: a line starting with "/"
// is the player's chat command; "wait N" pauses N seconds; "reload" reads the config files again, as the
// game does after an edit; "quit" (or the end of input) stops.
// With the argument "remote" the server is a dedicated one and the client joins it as a remote player.
package example;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.RegistryLayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.network.Connection;
import net.minecraft.nbt.NbtOps;
import net.minecraft.core.RegistrySynchronization;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.Registry;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.Minecraft;
import java.util.stream.Stream;
import java.util.Map;
import java.util.List;
import java.util.LinkedHashMap;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Function;
import net.minecraft.locale.Language;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;

public final class ExampleHost {
    public final IEventBus modBus = BusBuilder.builder().build();
    public final ModContainer container;
    public final Path runDir;
    public MinecraftServer server;
    public ServerPlayer player;

    public ExampleHost(Path runDir, Dist dist) throws Exception {
        this.runDir = runDir;
        Class<?> modClass = Class.forName("net.calnolor.Calnolor");
        String modId = modClass.getAnnotation(Mod.class).value();
        this.container = new ModContainer(modId, modBus);
        construct(modClass, dist);
        // NeoForge collects the payload channels (and, on a client, their client handlers) at start.
        modBus.post(new RegisterPayloadHandlersEvent());
        if (dist == Dist.CLIENT) modBus.post(new RegisterClientPayloadHandlersEvent());
        Language.loadNamespace(modId);
        loadConfigs(ModConfig.Type.CLIENT, ModConfigEvent.Loading::new);
    }

    /** NeoForge hands the constructor what it asks for, by parameter type. */
    private void construct(Class<?> modClass, Dist dist) throws Exception {
        Constructor<?> ctor = modClass.getConstructors()[0];
        Object[] args = new Object[ctor.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            Class<?> type = ctor.getParameterTypes()[i];
            args[i] = type == IEventBus.class ? modBus : type == ModContainer.class ? container : dist;
        }
        ctor.newInstance(args);
    }

    /** Loads every config file of the type from its folder and posts the event for each. */
    private void loadConfigs(ModConfig.Type type, Function<ModConfig, ModConfigEvent> event) throws IOException {
        Path dir = Files.createDirectories(type == ModConfig.Type.SERVER ? runDir.resolve("world/serverconfig") : runDir.resolve("config"));
        for (ModConfig config : container.getConfigs()) {
            if (config.getType() == type) {
                config.load(dir);
                modBus.post(event.apply(config));
            }
        }
    }

    /** Reads every config file of the type again, as the file watcher does after an edit. */
    public void reloadConfigs(ModConfig.Type type) throws IOException {
        loadConfigs(type, ModConfigEvent.Reloading::new);
    }

    /** Starts the server (integrated when singleplayer) with its overworld and one player. */
    public void startServer(long seed, boolean singleplayer, int permissionLevel) throws Exception {
        Path world = runDir.resolve("world");
        server = new MinecraftServer(null, null, null, null, Optional.empty(), Proxy.NO_PROXY, null, null, null, singleplayer, null);
        ServerLevel overworld = new ServerLevel(server, null, world.resolve("region"), null, null, null, false, seed, null, true);
        server.addLevel(overworld);
        server.worldPath = world;
        loadConfigs(ModConfig.Type.SERVER, ModConfigEvent.Loading::new);
        server.start();
        player = new ServerPlayer(overworld, "Player", permissionLevel);
        player.chatListener = message -> System.out.println("[chat] " + message.getString());
        server.getPlayerList().placeNewPlayer(player);
    }

    /**
     * The game's client joins the (dedicated) server as a remote player over an in-memory connection: it gets the
     * server's synchronized registries (biomes) as a joining client does, then the player logs in.
     */
    public void connectRemote() {
        Minecraft mc = Minecraft.getInstance();
        Connection connection = new Connection(server, mc::execute, true);
        new ServerGamePacketListenerImpl(server, connection, player);
        connection.setPlayers(player, null);
        RegistryAccess.Frozen builtIn = RegistryLayer.createRegistryAccess().getAccessForLoading(RegistryLayer.WORLD);
        RegistryAccess.Frozen synced = RegistryDataLoader.load(
                RegistrySynchronization.packRegistries(server.registryAccess().createSerializationContext(NbtOps.INSTANCE), server.registryAccess()),
                ResourceProvider.EMPTY, builtIn.listRegistries().toList(), RegistryDataLoader.SYNCHRONIZED_REGISTRIES, Runnable::run).join();
        Map<ResourceKey<?>, Registry<?>> registries = new LinkedHashMap<>();
        Stream.concat(builtIn.registries(), synced.registries()).forEach(entry -> registries.put(entry.key(), entry.value()));
        mc.connection = new ClientPacketListener(new RegistryAccess.ImmutableRegistryAccess(registries).freeze(), connection);
        mc.currentServer = new ServerData("localhost");
        server.submit(() -> NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player))).join();
    }

    /** Runs a chat command of the player on the server thread. */
    public void chat(String line) {
        server.execute(() -> server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line));
    }

    public void stop() {
        server.halt();
    }

    /**
     * Arguments: the run folder (default "run"), then a shader pack folder; "remote" anywhere for a dedicated
     * server with the client joining it.
     */
    public static void main(String[] args) throws Exception {
        boolean remote = List.of(args).contains("remote");
        List<String> folders = Stream.of(args).filter(arg -> !arg.equals("remote")).toList();
        Path runDir = Path.of(folders.isEmpty() ? "run" : folders.getFirst());
        ExampleHost host = new ExampleHost(runDir, Dist.CLIENT);
        host.startServer(12345L, !remote, 0);
        if (remote) host.connectRemote();
        ExampleClient client = new ExampleClient(host, 6);
        client.shaderPack = folders.size() > 1 ? Path.of(folders.get(1)) : null;
        client.start(40, 100);
        System.out.println("Example host ready: type /calnolor help, wait N, reload, or quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.equals("quit"); ) {
            if (line.startsWith("/")) {
                host.chat(line);
            } else if (line.startsWith("wait ")) {
                try {
                    Thread.sleep((long) (Double.parseDouble(line.substring(5).trim()) * 1000));
                } catch (IllegalArgumentException e) {
                    System.out.println("wait needs a number of seconds, 0 or more");
                }
            } else if (line.equals("reload")) {
                host.reloadConfigs(ModConfig.Type.CLIENT);
                host.reloadConfigs(ModConfig.Type.SERVER);
            }
        }
        client.stop();
        host.stop();
        System.out.println("Example host stopped");
    }
}
