/*
 * Wraps NoiseBasedChunkGenerator.getBaseHeight so that calls made on WorkerPool threads go through
 * BaseHeights.get, while other threads run the original method directly. The mixin priority is
 * 2000, and require = 0 lets the game load even if the target method is not found.
 */
package net.calnolor.farlands.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.calnolor.farlands.gen.BaseHeights;
import net.calnolor.farlands.work.WorkerPool;

import org.spongepowered.asm.mixin.Mixin;

/**
 * On worker threads, base-height lookups go through a shared cache.
 */
@Mixin(value = NoiseBasedChunkGenerator.class, priority = 2000)
public abstract class BaseHeightMixin {

    @WrapMethod(method = "getBaseHeight", require = 0)
    private int prFarlands$sharedHeights(int blockX, int blockZ, Heightmap.Types type,
                                         LevelHeightAccessor level, RandomState random,
                                         Operation<Integer> original) {
        if (!WorkerPool.onWorker()) {
            return original.call(blockX, blockZ, type, level, random);
        }
        // BaseHeights.get is not given the level accessor; only the supplier uses it, and the
        // supplier calls the unmodified generator with every original argument.
        return BaseHeights.get(random, type, blockX, blockZ,
                () -> original.call(blockX, blockZ, type, level, random));
    }
}
