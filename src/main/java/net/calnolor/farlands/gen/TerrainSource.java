package net.calnolor.farlands.gen;

import net.calnolor.farlands.lod.LodTile;

import org.jspecify.annotations.Nullable;

/**
 * Produces one tile of terrain, identified by its level and tile coordinate within that level's grid.
 */
public interface TerrainSource {
    /** Produce a tile, or {@code null} when there is none. */
    @Nullable LodTile generate(int level, int tx, int tz);

    /**
     * Produce a tile, optionally as a preview. By default the preview flag is ignored.
     */
    default @Nullable LodTile generate(int level, int tx, int tz, boolean preview) {
        // Sources with no preview form get this fallback.
        return generate(level, tx, tz);
    }

    /**
     * Does nothing unless overridden; close likewise.
     */
    default void trim() {
    }

    default void close() {
    }
}
