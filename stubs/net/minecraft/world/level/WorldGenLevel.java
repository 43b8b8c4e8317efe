// Stand-in for Minecraft's WorldGenLevel: the level that features and structures write into during generation.
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.attribute.EnvironmentAttributeReader;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.ticks.LevelTickAccess;

import org.jspecify.annotations.Nullable;

/**
 * Minecraft's WorldGenLevel extends ServerLevelAccessor; this stub extends BlockGetter and
 * LevelAccessor instead and declares nearly every member abstract, so an implementation has to
 * supply them.
 */
public interface WorldGenLevel extends BlockGetter, LevelAccessor {
    @Override FluidState getFluidState(BlockPos pos);

    int getHeight(Heightmap.Types type, int x, int z);

    boolean setBlock(BlockPos pos, BlockState state, int flags, int updateLimit);

    default boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }

    /**
     * Abstract here, so every implementation must answer it; in Minecraft this is a default method
     * that returns true.
     */
    boolean ensureCanWrite(BlockPos pos);

    boolean removeBlock(BlockPos pos, boolean movedByPiston);

    boolean destroyBlock(BlockPos pos, boolean dropResources, @Nullable Entity breaker, int updateLimit);

    boolean isStateAtPosition(BlockPos pos, Predicate<BlockState> predicate);

    boolean isFluidAtPosition(BlockPos pos, Predicate<FluidState> predicate);

    @Nullable BlockEntity getBlockEntity(BlockPos pos);

    long getSeed();

    ServerLevel getLevel();

    long nextSubTickCount();

    LevelTickAccess<Block> getBlockTicks();

    LevelTickAccess<Fluid> getFluidTicks();

    LevelData getLevelData();

    DifficultyInstance getCurrentDifficultyAt(BlockPos pos);

    @Nullable MinecraftServer getServer();

    ChunkSource getChunkSource();

    RandomSource getRandom();

    void playSound(@Nullable Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch);

    void addParticle(ParticleOptions particle, double x, double y, double z, double xd, double yd, double zd);

    void levelEvent(@Nullable Entity source, int type, BlockPos pos, int data);

    void gameEvent(Holder<GameEvent> gameEvent, Vec3 position, GameEvent.Context context);

    RegistryAccess registryAccess();

    FeatureFlagSet enabledFeatures();

    <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> type, AABB box, Predicate<? super T> selector);

    List<Entity> getEntities(@Nullable Entity except, AABB box, @Nullable Predicate<? super Entity> selector);

    List<? extends Player> players();

    @Nullable ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean loadOrGenerate);

    boolean hasChunk(int chunkX, int chunkZ);

    int getSkyDarken();

    BiomeManager getBiomeManager();

    Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ);

    boolean isClientSide();

    int getSeaLevel();

    DimensionType dimensionType();

    LevelLightEngine getLightEngine();

    WorldBorder getWorldBorder();

    EnvironmentAttributeReader environmentAttributes();
}
