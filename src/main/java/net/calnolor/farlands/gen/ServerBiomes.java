package net.calnolor.farlands.gen;

import java.util.concurrent.CompletableFuture;

import org.jspecify.annotations.Nullable;

/**
 * A biome grid from the server's own biome source.
 */
public interface ServerBiomes {
    /**
     * The future may complete with null instead of a grid.
     */
    CompletableFuture<@Nullable BiomeGrid> request(int quartY, int originQX, int originQZ);
}
