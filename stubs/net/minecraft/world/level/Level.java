// Stand-in for Minecraft's Level: a world of one dimension (its key, type, registries and height range, and its
// weather levels, set by code).
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.attribute.EnvironmentAttributeReader;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelData;

import org.jspecify.annotations.Nullable;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));

    protected ResourceKey<Level> dimension = OVERWORLD;
    protected DimensionType dimensionType = DimensionType.OVERWORLD;
    protected @Nullable RegistryAccess registryAccess;
    protected @Nullable LevelData levelData;
    private final WorldBorder worldBorder = new WorldBorder();
    private final EnvironmentAttributeReader environment = new EnvironmentAttributeReader() {};
    private @Nullable PalettedContainerFactory palettes;

    public float rainLevel;
    public float thunderLevel;

    public abstract boolean isClientSide();

    public abstract ChunkSource getChunkSource();

    public ResourceKey<Level> dimension() { return dimension; }

    public DimensionType dimensionType() { return dimensionType; }

    public RegistryAccess registryAccess() { return registryAccess; }

    @Override public int getMinY() { return dimensionType().minY(); }

    @Override public int getHeight() { return dimensionType().height(); }

    /**
     * Fixed at 63 here; the game takes sea level from the dimension's generator settings.
     */
    public int getSeaLevel() { return 63; }

    /**
     * partialTick is ignored here; the game interpolates between the previous and current tick's
     * rain level.
     */
    public float getRainLevel(float partialTick) { return rainLevel; }

    public float getThunderLevel(float partialTick) { return thunderLevel * getRainLevel(partialTick); }

    public WorldBorder getWorldBorder() { return worldBorder; }

    public EnvironmentAttributeReader environmentAttributes() { return environment; }

    public @Nullable LevelData getLevelData() { return levelData; }

    /**
     * Always NORMAL here; the game reads the difficulty from the level data.
     */
    public Difficulty getDifficulty() { return Difficulty.NORMAL; }

    public @Nullable MinecraftServer getServer() { return null; }

    public FeatureFlagSet enabledFeatures() { return FeatureFlagSet.of(); }

    public synchronized PalettedContainerFactory palettedContainerFactory() {
        if (palettes == null) palettes = PalettedContainerFactory.create(registryAccess());
        return palettes;
    }
}
