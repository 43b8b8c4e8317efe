// The example host: plays the game's part for the mod on the stand-ins. It builds the mod and game
// buses, constructs the @Mod class as NeoForge does, loads the config files, runs a stand-in
// singleplayer world with one player and reads lines from standard input: a line starting with "/"
// is the player's chat command; "wait N" pauses N seconds; "quit" (or the end of input) stops.
package example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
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
        Language.loadNamespace(modId);
        loadConfigs(ModConfig.Type.CLIENT, runDir.resolve("config"));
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

    private void loadConfigs(ModConfig.Type type, Path dir) throws Exception {
        Files.createDirectories(dir);
        for (ModConfig config : container.getConfigs()) {
            if (config.getType() == type) {
                config.load(dir);
                modBus.post(new ModConfigEvent.Loading(config));
            }
        }
    }

    /** Reads every config file of the type again, as the file watcher does after an edit. */
    public void reloadConfigs(ModConfig.Type type) {
        Path dir = type == ModConfig.Type.SERVER ? runDir.resolve("world/serverconfig") : runDir.resolve("config");
        for (ModConfig config : container.getConfigs()) {
            if (config.getType() == type) {
                config.load(dir);
                modBus.post(new ModConfigEvent.Reloading(config));
            }
        }
    }

    /** Starts the server (integrated when singleplayer) with its overworld and one player. */
    public void startServer(long seed, boolean singleplayer, int permissionLevel) throws Exception {
        Path world = runDir.resolve("world");
        server = new MinecraftServer(null, null, null, null, Optional.empty(), Proxy.NO_PROXY, null, null, null, singleplayer, null);
        ServerLevel overworld = new ServerLevel(server, null, world.resolve("region"), null, null, null, false, seed, null, true);
        server.addLevel(overworld);
        server.worldPath = world;
        loadConfigs(ModConfig.Type.SERVER, world.resolve("serverconfig"));
        server.start();
        player = new ServerPlayer(overworld, "Player", permissionLevel);
        player.chatListener = message -> System.out.println("[chat] " + message.getString());
        server.getPlayerList().placeNewPlayer(player);
    }

    /** Runs a chat command of the player on the server thread. */
    public void chat(String line) {
        server.execute(() -> server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line));
    }

    public void stop() {
        server.halt();
    }

    public static void main(String[] args) throws Exception {
        Path runDir = Path.of(args.length > 0 ? args[0] : "run");
        ExampleHost host = new ExampleHost(runDir, Dist.CLIENT);
        host.startServer(12345L, true, 0);
        ExampleClient client = new ExampleClient(host, 6);
        client.shaderPack = args.length > 1 ? Path.of(args[1]) : null;
        client.start(40, 100);
        System.out.println("Example host ready: type /calnolor help, wait N, or quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.equals("quit"); ) {
            if (line.startsWith("/")) {
                host.chat(line);
            } else if (line.startsWith("wait ")) {
                Thread.sleep((long) (Double.parseDouble(line.substring(5).trim()) * 1000));
            }
        }
        client.stop();
        host.stop();
        System.out.println("Example host stopped");
    }
}
