package net.calnolor.farlands.lod;

import java.util.function.Supplier;

import net.minecraft.world.level.ChunkPos;

import org.jspecify.annotations.Nullable;

/**
 * Loads chunk columns. Returns {@code null} for a chunk that is not available.
 */
public interface ChunkSupplier {
    @Nullable ChunkColumns load(int chunkX, int chunkZ);

    /**
     * A job that loads every given chunk when run. The default reads them serially
     * through {@link #loadAll}.
     */
    default Supplier<@Nullable ChunkColumns[]> request(long[] chunks) {
        // Nothing loads until the supplier runs; the array is read at that point, not copied now.
        return () -> loadAll(chunks);
    }

    /** Blocking form of the job; loads each packed chunk position in order. */
    default @Nullable ChunkColumns[] loadAll(long[] chunks) {
        // Results line up with the input index; a chunk that is not available leaves null.
        ChunkColumns[] out = new ChunkColumns[chunks.length];
        for (int i = 0; i < chunks.length; i++) {
            out[i] = load(ChunkPos.getX(chunks[i]), ChunkPos.getZ(chunks[i]));
        }
        return out;
    }
}
