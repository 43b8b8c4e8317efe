package net.calnolor.farlands;

import net.calnolor.CalnolorConfig;
import net.calnolor.perf.PrChunkWorkers;

/**
 * The Farlands knobs: quality, LOD distance, which Farlands layers are on, and
 * the generation-thread budget.
 *
 * <p>The default generation-thread budget is derived from Calnolor's shared
 * {@code prChunkUpdates} level, leaving room for the chunk-meshing workers.
 */
public final class FarlandsSettings {
    public static volatile boolean enabled = true;
    /** Effective LOD radius in chunks, capped by the server limit. */
    public static volatile int lodChunks = 128;
    public static volatile int requestedLodChunks = 128;
    /**
     * Integer.MAX_VALUE means no server cap until limitLod is called.
     */
    public static volatile int serverLodLimit = Integer.MAX_VALUE;

    public enum Quality {
        LOW(6f),
        MEDIUM(4f),
        HIGH(3f),
        ULTRA(2f);

        /** Screen pixels covered by one generated cell. */
        public final float pixelsPerCell;

        Quality(float pixelsPerCell) {
            this.pixelsPerCell = pixelsPerCell;
        }

        /** Cells per LOD level for this screen height and vertical FOV. The FOV is
         * clamped to 30°–110° and the result to 48–768 cells. */
        public int cellsPerLevel(int screenHeight, double fovDegrees) {
            // A screen height below 1 is treated as 1.
            double fov = Math.max(30.0, Math.min(110.0, fovDegrees));
            // With height 1080 and FOV 70°, focal is 1080 / (2 × tan 35°) ≈ 771. That gives 257
            // cells at HIGH, 129 at LOW and 386 at ULTRA.
            double focal = Math.max(1, screenHeight) / (2.0 * Math.tan(Math.toRadians(fov) / 2.0));
            long cells = Math.round(focal / pixelsPerCell);
            return (int) Math.max(48, Math.min(768, cells));
        }
    }

    public static volatile Quality quality = Quality.HIGH;
    public static volatile int threads = defaultThreads();
    public static volatile boolean generate = true;
    public static volatile boolean vegetation = true;
    public static volatile boolean textures = true;
    public static volatile boolean fog = true;
    public static volatile int fogMode = 2;
    /** Whether to scale other mods' fog. */
    public static volatile boolean scaleModFog = false;
    public static volatile String serverSeed = "";

    private static volatile int version;

    private FarlandsSettings() {
    }

    /** Generation threads for the current shared chunk-update level. */
    public static int defaultThreads() {
        return syncThreadsFor(CalnolorConfig.prChunkUpdates);
    }

    /**
     * The generation-thread budget for a given {@code prChunkUpdates} level,
     * limited by the cores left after the chunk-meshing workers and two spare.
     */
    public static int syncThreadsFor(int level) {
        int cores = Runtime.getRuntime().availableProcessors();
        int mesher = PrChunkWorkers.threadsFor(level);
        // Two cores stay spare beyond the meshing workers. With 16 cores and 4 meshing workers,
        // cap is 10 and level 3 yields min(4, 10) = 4.
        int cap = Math.max(1, cores - mesher - 2);
        // Levels below 1 act as 1, and levels above 5 act as 5.
        int synced = switch (Math.clamp(level, 1, 5)) {
            case 1 -> 1;
            case 2 -> Math.min(2, cap);
            case 3 -> Math.min(Math.max(2, cores / 4), cap);
            case 4 -> Math.min(Math.max(3, cores / 3), cap);
            case 5 -> Math.min(Math.max(4, cores / 2), Math.max(1, cap));
            default -> Math.min(6, cap);
        };
        // Every result is forced into 1..maxThreads. Level 1 is always 1 thread.
        return Math.clamp(synced, 1, maxThreads());
    }

    public static int maxThreads() {
        return Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
    }

    /** Applies the server's LOD cap to the requested distance. */
    public static void limitLod(int chunks) {
        // The limit is stored even when the effective distance stays the same, so a later
        // FarlandsConfig.apply uses it. The version moves only when lodChunks changes.
        serverLodLimit = chunks;
        int effective = Math.min(requestedLodChunks, chunks);
        if (effective != lodChunks) {
            lodChunks = effective;
            changed();
        }
    }

    public static void changed() {
        version++;
    }

    public static int version() {
        return version;
    }
}
