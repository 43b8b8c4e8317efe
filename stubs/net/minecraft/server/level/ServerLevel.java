// Stand-in for Minecraft's ServerLevel: one dimension of the server, with its chunk cache; without a level stem it is
// the stand-in overworld (noise generator).
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Executor;

import net.minecraft.data.worldgen.WorldgenBootstrap;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelData;

/**
 * Wires one dimension to a chunk cache and a structure manager built from the seed; ticking and
 * saving both go to the chunk cache.
 */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final long seed;
    private final StructureManager structureManager;

    public ServerLevel(MinecraftServer server, Executor worker, Path storageDir, LevelData levelData, ResourceKey<Level> dimension,
            LevelStem levelStem, boolean debug, long seed, List<?> customSpawners, boolean tickTime) {
        this.server = server;
        this.seed = seed;
        this.levelData = levelData;
        if (dimension != null) this.dimension = dimension;
        LevelStem stem = levelStem != null ? levelStem : new LevelStem(DimensionType.OVERWORLD, WorldgenBootstrap.overworld());
        this.dimensionType = stem.type();
        this.registryAccess = server != null ? server.registryAccess() : WorldgenBootstrap.registries();
        this.structureManager = new StructureManager(this, new WorldOptions(seed, true, false), null);
        this.chunkSource = new ServerChunkCache(this, storageDir, null, null, worker, stem.generator(), 10, 10, false, null);
    }

    @Override public boolean isClientSide() { return false; }

    @Override public MinecraftServer getServer() { return server; }

    @Override public ServerChunkCache getChunkSource() { return chunkSource; }

    public long getSeed() { return seed; }

    @Override public int getSeaLevel() { return chunkSource.getGenerator().getSeaLevel(); }

    public StructureManager structureManager() { return structureManager; }

    /**
     * Only the chunk cache ticks here, unlike Minecraft, whose level tick also advances time and
     * weather and ticks blocks and entities.
     */
    public void tick(java.util.function.BooleanSupplier hasTimeLeft) {
        chunkSource.tick(hasTimeLeft, true);
    }

    /** Writes the level's chunks to disk unless skipSave is set; flush is implied here. */
    public void save(Object progress, boolean flush, boolean skipSave) {
        if (!skipSave) {
            chunkSource.save(flush);
        }
    }

    public StructureTemplateManager getStructureTemplateManager() {
        return server != null ? server.getStructureTemplateManager() : null;
    }

    public int getSectionsCount() { return getHeight() >> 4; }

    public int getSectionIndexFromSectionY(int sectionY) { return sectionY - getMinSectionY(); }
}
