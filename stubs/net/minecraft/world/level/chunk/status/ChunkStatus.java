// Stand-in for Minecraft's ChunkStatus: the generation steps of a chunk and the heightmaps each leaves.
package net.minecraft.world.level.chunk.status;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.world.level.levelgen.Heightmap;

import org.jspecify.annotations.Nullable;

public final class ChunkStatus {
    private static final List<ChunkStatus> ORDER = new ArrayList<>();
    private static final EnumSet<Heightmap.Types> WORLDGEN = EnumSet.of(Heightmap.Types.WORLD_SURFACE_WG, Heightmap.Types.OCEAN_FLOOR_WG);
    /**
     * Minecraft's set for these statuses also holds MOTION_BLOCKING_NO_LEAVES.
     */
    private static final EnumSet<Heightmap.Types> FINAL = EnumSet.of(Heightmap.Types.WORLD_SURFACE,
            Heightmap.Types.OCEAN_FLOOR, Heightmap.Types.MOTION_BLOCKING);

    public static final ChunkStatus EMPTY = new ChunkStatus("empty", null, WORLDGEN);
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus("structure_starts", EMPTY, WORLDGEN);
    public static final ChunkStatus STRUCTURE_REFERENCES = new ChunkStatus("structure_references", STRUCTURE_STARTS, WORLDGEN);
    public static final ChunkStatus BIOMES = new ChunkStatus("biomes", STRUCTURE_REFERENCES, WORLDGEN);
    public static final ChunkStatus NOISE = new ChunkStatus("noise", BIOMES, WORLDGEN);
    /**
     * Minecraft has no TERRAIN status; here it raises the index of every later status by one.
     */
    public static final ChunkStatus TERRAIN = new ChunkStatus("terrain", NOISE, WORLDGEN);
    public static final ChunkStatus SURFACE = new ChunkStatus("surface", TERRAIN, WORLDGEN);
    public static final ChunkStatus CARVERS = new ChunkStatus("carvers", SURFACE, WORLDGEN);
    public static final ChunkStatus FEATURES = new ChunkStatus("features", CARVERS, FINAL);
    public static final ChunkStatus INITIALIZE_LIGHT = new ChunkStatus("initialize_light", FEATURES, FINAL);
    public static final ChunkStatus LIGHT = new ChunkStatus("light", INITIALIZE_LIGHT, FINAL);
    public static final ChunkStatus SPAWN = new ChunkStatus("spawn", LIGHT, FINAL);
    public static final ChunkStatus FULL = new ChunkStatus("full", SPAWN, FINAL);

    private final String name;
    private final @Nullable ChunkStatus parent;
    private final EnumSet<Heightmap.Types> heightmaps;

    private ChunkStatus(String name, @Nullable ChunkStatus parent, EnumSet<Heightmap.Types> heightmaps) {
        this.name = name;
        this.parent = parent;
        this.heightmaps = heightmaps;
        ORDER.add(this);
    }

    public int getIndex() { return ORDER.indexOf(this); }

    public boolean isOrAfter(ChunkStatus other) { return getIndex() >= other.getIndex(); }

    /** The stored form, e.g. "minecraft:terrain". */
    public String getSerializedName() { return "minecraft:" + name; }

    public static ChunkStatus byName(String serialized) {
        // Only the full namespaced form matches here; Minecraft also accepts a name without
        // namespace.
        return ORDER.stream().filter(s -> s.getSerializedName().equals(serialized)).findFirst().orElse(EMPTY);
    }

    public ChunkStatus getParent() { return parent == null ? this : parent; }

    public Collection<Heightmap.Types> heightmapsAfter() { return List.copyOf(heightmaps); }

    @Override public String toString() { return name; }
}
