// Stand-in for Minecraft's MinecraftServer: an event loop on its own thread that runs submitted
// tasks and ticks its levels every 50 ms; it owns the levels, the player list, the commands, the
// registries and the structure templates.
package net.minecraft.server;

import net.minecraft.world.level.WorldDataConfiguration;
import org.jspecify.annotations.Nullable;
import net.minecraft.server.packs.repository.ServerPacksSource;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.level.Level;
import net.minecraft.resources.ResourceKey;
import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import net.minecraft.SystemReport;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.data.worldgen.WorldgenBootstrap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.debugchart.SampleLogger;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

public class MinecraftServer implements Executor {
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final List<ServerLevel> levels = new ArrayList<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final StructureTemplateManager templates = new StructureTemplateManager();
    private final boolean singleplayer;
    private final PackRepository packRepository = ServerPacksSource.createVanillaTrustedRepository();
    private volatile Thread serverThread;
    private volatile boolean running;

    public MinecraftServer(Thread thread, Object storageSource, Object packRepository, Object worldStem, Optional<?> proxyInfo,
                           Proxy proxy, Object fixerUpper, Object services, Object progressFactory, boolean singleplayer,
                           Object levelLoadListener) {
        this.singleplayer = singleplayer;
        this.packRepository.setSelected(List.of("vanilla"));
    }

    public boolean isSingleplayer() { return singleplayer; }

    /** The owner of a singleplayer world: the first player who joined it; none on a dedicated server. */
    public @Nullable GameProfile getSingleplayerProfile() {
        return singleplayer && !playerList.getPlayers().isEmpty() ? playerList.getPlayers().getFirst().getGameProfile() : null;
    }

    public @Nullable ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.stream().filter(level -> level.dimension().equals(dimension)).findFirst().orElse(null);
    }

    public PackRepository getPackRepository() { return packRepository; }

    /** Selects the packs the configuration enables, among those available. */
    public static WorldDataConfiguration configurePackRepository(PackRepository repository, WorldDataConfiguration config, boolean initMode, boolean safeMode) {
        repository.reload();
        repository.setSelected(config.enabledPacks());
        return new WorldDataConfiguration(List.copyOf(repository.getSelectedIds()));
    }
    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public List<ServerLevel> getAllLevels() { return levels; }
    public ServerLevel overworld() { return levels.getFirst(); }
    public boolean isRunning() { return running; }

    public void addLevel(ServerLevel level) {
        levels.add(level);
    }

    /** Registers the commands (NeoForge posts RegisterCommandsEvent here) and starts the server thread. */
    public void start() {
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        running = true;
        serverThread = new Thread(this::runServer, "Server thread");
        serverThread.start();
    }

    private void runServer() {
        long nextTick = System.nanoTime();
        while (running) {
            try {
                Runnable task = tasks.poll(Math.max(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
                if (task != null) {
                    task.run();
                } else {
                    levels.forEach(level -> level.tick(() -> true));
                    nextTick = System.nanoTime() + 50_000_000L;
                }
            } catch (InterruptedException e) {
                break;
            } catch (RuntimeException e) {
                org.slf4j.LoggerFactory.getLogger("MinecraftServer").error("Task failed on the server thread", e);
            }
        }
    }

    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == serverThread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public CompletableFuture<Void> submit(Runnable task) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        tasks.add(() -> {
            try {
                task.run();
                future.complete(null);
            } catch (RuntimeException e) {
                future.completeExceptionally(e);
                throw e;
            }
        });
        return future;
    }

    /** Posts ServerStoppingEvent on the server thread, saves every level, ends the loop, posts ServerStoppedEvent. */
    public void halt() {
        submit(() -> {
            NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
            levels.forEach(level -> level.save(null, true, false));
            running = false;
        }).join();
        try {
            serverThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }

    public RegistryAccess.Frozen registryAccess() { return WorldgenBootstrap.registries(); }

    public StructureTemplateManager getStructureTemplateManager() { return templates; }

    protected boolean initServer() throws IOException { return true; }

    public LevelBasedPermissionSet operatorUserPermissions() { return new LevelBasedPermissionSet(4); }

    public PermissionSet getFunctionCompilationPermissions() { return new LevelBasedPermissionSet(2); }

    public boolean shouldRconBroadcast() { return false; }

    protected SampleLogger getTickTimeLogger() { return null; }

    public boolean isTickTimeLoggingEnabled() { return false; }

    public SystemReport fillServerSystemReport(SystemReport report) { return report; }

    public boolean isDedicatedServer() { return false; }

    public int getRateLimitPacketsPerSecond() { return 0; }

    public int getCommandSpamThresholdSeconds() { return 0; }

    public int getChatSpamThresholdSeconds() { return 0; }

    public boolean useNativeTransport() { return false; }

    public boolean isPublished() { return false; }

    public boolean shouldInformAdmins() { return true; }

    public boolean isSingleplayerOwner(NameAndId player) { return singleplayer; }

    public int getMaxPlayers() { return 8; }

    /** The world's folder and spawn, as the host opened it. */
    public java.nio.file.Path worldPath = java.nio.file.Path.of("world");
    public net.minecraft.core.BlockPos spawnPos = new net.minecraft.core.BlockPos(0, 64, 0);

    public java.nio.file.Path getWorldPath(net.minecraft.world.level.storage.LevelResource resource) {
        return worldPath.resolve(resource.id());
    }

    /** The overworld's data counts as initialized once the server has started with its levels. */
    public WorldData getWorldData() {
        return new WorldData(() -> running && !levels.isEmpty());
    }

    public RespawnData getRespawnData() {
        return new RespawnData(overworld().dimension(), spawnPos);
    }

    public record WorldData(OverworldData overworldData) {
    }

    public interface OverworldData {
        boolean isInitialized();
    }

    public record RespawnData(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension, net.minecraft.core.BlockPos pos) {
    }
}
