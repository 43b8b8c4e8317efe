/*
 * Hooks the density function argument of each DensitySamplerSet.get call inside
 * NoiseBasedChunkGenerator.doFill and passes it to EffectiveDensity.seen. require = 0 makes the
 * hook optional.
 */
package net.calnolor.farlands.mixin;

import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.calnolor.farlands.gen.EffectiveDensity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/** Reports each density function bound during the noise fill, leaving it unchanged. */
@Mixin(value = NoiseBasedChunkGenerator.class, priority = 2000)
public abstract class EffectiveDensityMixin {

    @ModifyArg(
            method = "doFill",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/levelgen/densityfunction/DensitySamplerSet;"
                            + "get(Lnet/minecraft/world/level/levelgen/densityfunction/DensityFunction;)"
                            + "Lnet/minecraft/world/level/levelgen/densityfunction/DensitySampler$Bound;"),
            require = 0)
    private DensityFunction prFarlands$effectiveDensity(DensityFunction function) {
        // Runs on every thread, with no WorkerPool check, and returns the same reference so the
        // fill binds exactly the function it asked for.
        EffectiveDensity.seen(function);
        return function;
    }
}
