/*
 * Cancels Util.safeReplaceFile and Util.safeReplaceOrMoveFile at their start when they are called
 * from a WorkerPool thread, so file replacements issued during worker tasks never change files on
 * disk. Other threads run both methods normally, and require = 0 makes each hook optional.
 */
package net.calnolor.farlands.mixin;

import java.nio.file.Path;

import net.minecraft.util.Util;
import net.calnolor.farlands.work.WorkerPool;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Worker threads skip the file replacement helpers; the move variant
 * reports success without touching any file.
 */
@Mixin(Util.class)
public abstract class WorldFilesMixin {

    @Inject(method = "safeReplaceFile", at = @At("HEAD"), cancellable = true, require = 0)
    private static void prFarlands$keepWorldFiles(Path current, Path next,
                                                  Path previous, CallbackInfo ci) {
        if (WorkerPool.onWorker()) {
            ci.cancel();
        }
    }

    @Inject(method = "safeReplaceOrMoveFile", at = @At("HEAD"), cancellable = true, require = 0)
    private static void prFarlands$keepWorldFiles(Path current, Path next, Path previous,
                                                  boolean check,
                                                  CallbackInfoReturnable<Boolean> cir) {
        if (WorkerPool.onWorker()) {
            // On a cancellable callback, setReturnValue also skips the method body, so the caller
            // gets true as if the move had succeeded.
            cir.setReturnValue(true);
        }
    }
}
