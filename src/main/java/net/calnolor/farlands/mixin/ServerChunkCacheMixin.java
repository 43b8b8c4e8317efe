/*
 * Wraps ServerChunkCache.getChunk(int, int, ChunkStatus, boolean) so that lookups made on
 * WorkerPool threads never reach the real chunk cache or trigger chunk loading. Calls from other
 * threads, or from a cache whose level is null, run the original method.
 */
package net.calnolor.farlands.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.calnolor.farlands.work.WorkerPool;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Within a worker task, chunk lookups bypass the cache: they get an empty
 * stand-in chunk when loading is requested and null otherwise.
 */
@Mixin(value = ServerChunkCache.class, priority = 2000)
public abstract class ServerChunkCacheMixin {

    @WrapMethod(method = "getChunk(IILnet/minecraft/world/level/chunk/status/ChunkStatus;Z)"
            + "Lnet/minecraft/world/level/chunk/ChunkAccess;", require = 0)
    private ChunkAccess prFarlands$standIn(int x, int z, ChunkStatus status, boolean shouldLoad,
                                           Operation<ChunkAccess> original) {
        if (!WorkerPool.onWorker()) {
            return original.call(x, z, status, shouldLoad);
        }
        Level level = ((ServerChunkCache) (Object) this).getLevel();
        if (level == null) {
            return original.call(x, z, status, shouldLoad);
        }
        // Each loading request builds a new EmptyLevelChunk at the requested position with the
        // level's default biome, whatever status was asked for. A request without loading reports
        // the chunk as absent.
        return shouldLoad
                ? new EmptyLevelChunk(level, new ChunkPos(x, z),
                    level.palettedContainerFactory().defaultBiome())
                : null;
    }
}
