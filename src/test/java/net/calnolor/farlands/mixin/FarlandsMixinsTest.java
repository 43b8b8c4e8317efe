/*
 * Calls the mod's mixin handlers directly by reflection to check that they act differently on
 * WorkerPool threads than on the calling thread. Base-height lookups pass through everywhere but
 * are computed once and shared on workers. World-file replacement and move are cancelled on
 * workers, and the move reports success. onWorker runs a task on a fresh one-thread pool, and
 * handler finds a handler by its name prefix and exact parameter list.
 */
package net.calnolor.farlands.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.calnolor.farlands.work.WorkerPool;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

class FarlandsMixinsTest {
    /**
     * Completes a future from the worker and blocks on it, so the caller gets the task's value;
     * the pool is shut down in finally even if get throws.
     */
    private static Object onWorker(java.util.function.Supplier<Object> task) throws Exception {
        WorkerPool pool = new WorkerPool("mixin-test", 1);
        try {
            CompletableFuture<Object> result = new CompletableFuture<>();
            pool.submit(0, () -> result.complete(task.get()));
            return result.get();
        } finally {
            pool.shutdown();
        }
    }

    /**
     * Handlers are matched by the prFarlands$ prefix and exact parameter types rather than by full
     * name, and the first match wins; setAccessible allows calling private ones.
     */
    private static Method handler(Class<?> mixin, Class<?>... parameters) throws Exception {
        for (Method method : mixin.getDeclaredMethods()) {
            if (method.getName().startsWith("prFarlands$") && java.util.Arrays.equals(method.getParameterTypes(), parameters)) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new AssertionError("no handler");
    }

    @Test
    void baseHeightsAreSharedOnlyOnWorkers() throws Exception {
        Method wrap = handler(BaseHeightMixin.class, int.class, int.class, Heightmap.Types.class,
                net.minecraft.world.level.LevelHeightAccessor.class, net.minecraft.world.level.levelgen.RandomState.class,
                Operation.class);
        // An anonymous subclass provides an instance on which to call the instance handler.
        BaseHeightMixin mixin = new BaseHeightMixin() {};
        AtomicInteger calls = new AtomicInteger();
        // The wrapped original returns 61, 62, 63 on successive calls, so each result shows
        // whether the original ran.
        Operation<Integer> original = args -> 60 + calls.incrementAndGet();
        java.util.function.Supplier<Object> call = () -> {
            try {
                return wrap.invoke(mixin, 3, 4, Heightmap.Types.WORLD_SURFACE_WG, null, null, original);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        };
        // On the test thread every call reaches the original, so nothing is shared.
        assertEquals(61, call.get());
        assertEquals(62, call.get());
        // keyed by the random state, null here: computed once, then shared
        assertEquals(63, onWorker(call));
        // A second worker, on a new pool and thread, gets the stored 63 without calling the
        // original, so sharing spans worker threads rather than a single thread.
        assertEquals(63, onWorker(call));
        assertEquals(3, calls.get());
    }

    @Test
    void workerThreadsLeaveWorldFilesAlone() throws Exception {
        Method replace = handler(WorldFilesMixin.class, Path.class, Path.class, Path.class, CallbackInfo.class);
        Method move = handler(WorldFilesMixin.class, Path.class, Path.class, Path.class, boolean.class,
                CallbackInfoReturnable.class);
        CallbackInfo here = new CallbackInfo("safeReplaceFile", true);
        // The replace handler is static, so it is invoked with a null receiver; off the workers it
        // leaves the call alone.
        replace.invoke(null, null, null, null, here);
        assertFalse(here.isCancelled());
        CallbackInfo worker = new CallbackInfo("safeReplaceFile", true);
        onWorker(() -> invoke(replace, worker));
        assertTrue(worker.isCancelled());
        CallbackInfoReturnable<Boolean> moved = new CallbackInfoReturnable<>("safeReplaceOrMoveFile", true);
        onWorker(() -> invoke(move, moved));
        // On a worker the move is cancelled with a return value of true, so the caller sees a
        // successful move.
        assertTrue(moved.isCancelled() && moved.getReturnValue());
    }

    /**
     * Picks the argument list by parameter count: four for the replace handler, five with a false
     * flag for the move handler.
     */
    private static Object invoke(Method method, Object callback) {
        try {
            return method.getParameterCount() == 4 ? method.invoke(null, null, null, null, callback)
                    : method.invoke(null, null, null, null, false, callback);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
