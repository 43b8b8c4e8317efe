// Stand-in for Minecraft's ChunkStatus: the generation steps of a chunk and the heightmaps each leaves.
package net.minecraft.world.level.chunk.status;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.world.level.levelgen.Heightmap;

import org.jspecify.annotations.Nullable;

public final class ChunkStatus {
    private static final EnumSet<Heightmap.Types> WORLDGEN = EnumSet.of(Heightmap.Types.WORLD_SURFACE_WG, Heightmap.Types.OCEAN_FLOOR_WG);
    private static final EnumSet<Heightmap.Types> FINAL = EnumSet.of(Heightmap.Types.WORLD_SURFACE,
            Heightmap.Types.OCEAN_FLOOR, Heightmap.Types.MOTION_BLOCKING);

    public static final ChunkStatus EMPTY = new ChunkStatus("empty", null, WORLDGEN);
    public static final ChunkStatus NOISE = new ChunkStatus("noise", EMPTY, WORLDGEN);
    public static final ChunkStatus SURFACE = new ChunkStatus("surface", NOISE, WORLDGEN);
    public static final ChunkStatus CARVERS = new ChunkStatus("carvers", SURFACE, WORLDGEN);
    public static final ChunkStatus FEATURES = new ChunkStatus("features", CARVERS, FINAL);
    public static final ChunkStatus FULL = new ChunkStatus("full", FEATURES, FINAL);

    private final String name;
    private final @Nullable ChunkStatus parent;
    private final EnumSet<Heightmap.Types> heightmaps;

    private ChunkStatus(String name, @Nullable ChunkStatus parent, EnumSet<Heightmap.Types> heightmaps) {
        this.name = name;
        this.parent = parent;
        this.heightmaps = heightmaps;
    }

    public ChunkStatus getParent() { return parent == null ? this : parent; }

    public Collection<Heightmap.Types> heightmapsAfter() { return List.copyOf(heightmaps); }

    @Override public String toString() { return name; }
}
