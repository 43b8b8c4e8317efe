// Stand-in for Minecraft's client: the one instance, with its level, player, options, frame timing, renderers, texture and
// model managers, the integrated server and the main-thread task queue; the host sets its state.
package net.minecraft.client;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.AtlasManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public @Nullable ClientLevel level;
    public @Nullable LocalPlayer player;
    public final Options options = new Options();
    /**
     * A fixed folder named run under the working directory, whereas the game takes its directory
     * from its launch settings.
     */
    public File gameDirectory = new File("run");
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final GameRenderer gameRenderer = new GameRenderer();
    public @Nullable MinecraftServer singleplayerServer;
    public @Nullable ClientPacketListener connection;
    public @Nullable ServerData currentServer;
    public @Nullable Entity cameraEntity;
    private final Window window = new Window();
    private final TextureManager textureManager = new TextureManager();
    private final AtlasManager atlasManager = new AtlasManager(textureManager);
    private final ModelManager modelManager = new ModelManager();
    private final BlockColors blockColors = new BlockColors();
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public @Nullable MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public @Nullable ClientPacketListener getConnection() {
        return connection;
    }

    public @Nullable ServerData getCurrentServer() {
        return currentServer;
    }

    public @Nullable Entity getCameraEntity() {
        return cameraEntity;
    }

    public Window getWindow() {
        return window;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public AtlasManager getAtlasManager() {
        return atlasManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    /** Queues a task for the main thread; the host runs them with runTasks. */
    public void execute(Runnable task) {
        // Every task waits in the queue here, even one given on the main thread, where the game's
        // client runs it at once unless it is already running queued tasks.
        tasks.add(task);
    }

    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }
}
