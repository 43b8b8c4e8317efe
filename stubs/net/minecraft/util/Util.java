// Stand-in for Minecraft's Util: the shared background worker pool and file replacement helpers (the targets
// of the mod's world-file guard).
package net.minecraft.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class Util {
    private Util() {}

    private static final AtomicInteger WORKERS = new AtomicInteger();
    private static final ExecutorService BACKGROUND = Executors.newFixedThreadPool(
            Math.max(1, Runtime.getRuntime().availableProcessors() - 1), r -> {
                Thread t = new Thread(r, "Worker-Main-" + WORKERS.incrementAndGet());
                t.setDaemon(true);
                return t;
            });

    public static ExecutorService backgroundExecutor() {
        return BACKGROUND;
    }

    /** Replaces current with next, keeping the old file as previous. */
    public static void safeReplaceFile(Path current, Path next, Path previous) {
        safeReplaceOrMoveFile(current, next, previous, false);
    }

    public static boolean safeReplaceOrMoveFile(Path current, Path next, Path previous, boolean check) {
        try {
            if (Files.exists(current)) Files.move(current, previous, StandardCopyOption.REPLACE_EXISTING);
            Files.move(next, current, StandardCopyOption.REPLACE_EXISTING);
            return !check || Files.exists(current);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Milliseconds of a monotonic clock. */
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }
}
