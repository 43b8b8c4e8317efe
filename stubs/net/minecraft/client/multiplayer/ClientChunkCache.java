// Stand-in for Minecraft's ClientChunkCache: the chunks the client holds, as the host loads and drops them.
package net.minecraft.client.multiplayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jspecify.annotations.Nullable;

/**
 * Keeps chunks in a map keyed by packed chunk position. A chunk is present only between add and
 * drop.
 */
public class ClientChunkCache extends ChunkSource {
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();

    public @Nullable LevelChunk getChunkNow(int x, int z) {
        return chunks.get(ChunkPos.pack(x, z));
    }

    public void add(LevelChunk chunk) {
        chunks.put(chunk.getPos().pack(), chunk);
    }

    public @Nullable LevelChunk drop(int x, int z) {
        return chunks.remove(ChunkPos.pack(x, z));
    }

    public Iterable<LevelChunk> chunks() {
        return chunks.values();
    }
}
