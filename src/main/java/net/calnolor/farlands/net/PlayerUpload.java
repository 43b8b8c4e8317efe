package net.calnolor.farlands.net;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.calnolor.farlands.FarlandsServerConfig;
import net.calnolor.farlands.LoaderHooks;

/**
 * Rate limiting for the packets a player asks for: biome requests and the
 * world-generation data. Biome requests run on one shared executor at a
 * per-player rate; the per-player queue is capped, and beyond the cap requests
 * are answered empty. Sends are paced per player against a byte budget.
 */
final class PlayerUpload {

    /**
     * Per-player cap on reserved but unfinished biome requests.
     */
    static final int MAX_QUEUED = 4096;

    //one daemon thread at lowest priority
    static final ScheduledThreadPoolExecutor EXECUTOR = new ScheduledThreadPoolExecutor(1, runnable -> {
        Thread thread = new Thread(runnable, "Farlands Biomes");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });

    private static final long IDLE_NANOS = TimeUnit.MINUTES.toNanos(2);
    private static final Map<UUID, Budget> BUDGETS = new ConcurrentHashMap<>();

    static {
        // Cancelled delayed tasks leave the queue at once instead of waiting for their deadline.
        EXECUTOR.setRemoveOnCancelPolicy(true);
    }

    private PlayerUpload() {
    }

    static Budget budget(ServerPlayer player) {
        // Only budgets with nothing queued and unused for two minutes are dropped, checked under
        // the budget's own lock.
        if (BUDGETS.size() > 256) { //cheap sweep of idle budgets so the map cannot grow forever
            long now = System.nanoTime();
            BUDGETS.values().removeIf(budget -> {
                synchronized (budget) {
                    return budget.queued == 0 && now - budget.lastUse > IDLE_NANOS;
                }
            });
        }
        return BUDGETS.computeIfAbsent(player.getUUID(), id -> new Budget());
    }

    /**
     * Reserves a request slot. Returns the delay before it should be computed,
     * or -1 if the queue is full and the request must be dropped.
     */
    static long reserveRequest(Budget budget) {
        synchronized (budget) {
            if (budget.queued >= MAX_QUEUED) {
                return -1;
            }
            long now = System.nanoTime();
            // Requests are spaced 1e9 / tilesPerSecond nanoseconds apart: at 20 per second each
            // new one starts 50 ms after the last, so the delay grows with the queue.
            long start = Math.max(now, budget.nextRequest);
            // A rate of zero or below counts as one per second.
            budget.nextRequest = start + 1_000_000_000L / Math.max(1, FarlandsServerConfig.tilesPerSecond());
            budget.queued++;
            budget.lastUse = now;
            return start - now;
        }
    }

    static void finishRequest(Budget budget) {
        synchronized (budget) {
            budget.queued = Math.max(0, budget.queued - 1);
        }
    }

    /** Sends a payload to one player, paced by that player's byte budget. */
    static void send(MinecraftServer server, ServerPlayer player, CustomPacketPayload payload, int bytes) {
        Budget budget = budget(player);
        long delay;
        synchronized (budget) {
            long now = System.nanoTime();
            long start = Math.max(now, budget.nextByte);
            // Each send pushes the next free moment by its byte cost; 262160 bytes at 256 KB/s is
            // about one second. The rate never drops below 16 KB/s.
            budget.nextByte = start + (long) bytes * 1_000_000_000L / (Math.max(16, FarlandsServerConfig.kilobytesPerSecond()) * 1024L);
            budget.lastUse = now;
            delay = start - now;
        }
        Runnable task = () -> {
            // Checked at send time, since the player may leave while the send waits.
            if (!player.hasDisconnected()) {
                LoaderHooks.sender.accept(player, payload);
            }
        };
        // Either way the packet goes out on the server thread; the executor only waits out the
        // delay.
        if (delay <= 0) {
            server.execute(task);
        } else {
            try {
                EXECUTOR.schedule(() -> server.execute(task), delay, TimeUnit.NANOSECONDS);
            } catch (RejectedExecutionException ignored) { //scheduler is gone: send directly
                server.execute(task);
            }
        }
    }

    static void clear() {
        BUDGETS.clear();
    }

    /**
     * Fields are only read or written while holding this object's monitor. One budget paces both
     * biome replies and world generation parts.
     */
    static final class Budget {
        private long nextRequest;
        private long nextByte;
        /**
         * Starts at creation so a new budget is not swept before its first use.
         */
        private long lastUse = System.nanoTime();
        private int queued;
    }
}
