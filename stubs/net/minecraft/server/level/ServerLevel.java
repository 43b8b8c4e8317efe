// Stand-in for Minecraft's ServerLevel: one dimension of the server, with its chunk cache.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.concurrent.Executor;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final long seed;

    public ServerLevel(MinecraftServer server, Executor worker, Path storageDir, Object levelData, Object dimension,
                       Object levelStem, boolean debug, long seed, Object customSpawners, boolean tickTime) {
        this.server = server;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(this, storageDir, null, null, worker, null, 10, 10, false, null);
    }

    @Override
    public boolean isClientSide() { return false; }

    public MinecraftServer getServer() { return server; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public long getSeed() { return seed; }

    public void tick(java.util.function.BooleanSupplier hasTimeLeft) {
        chunkSource.tick(hasTimeLeft, true);
    }

    /** Writes the level's chunks to disk unless skipSave is set; flush is implied here. */
    public void save(Object progress, boolean flush, boolean skipSave) {
        if (!skipSave) {
            chunkSource.save(flush);
        }
    }
}
