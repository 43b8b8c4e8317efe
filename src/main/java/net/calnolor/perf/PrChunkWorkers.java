package net.calnolor.perf;

/**
 * The chunk-meshing worker budget for Calnolor's shared {@code prChunkUpdates} level.
 */
public final class PrChunkWorkers {
    private PrChunkWorkers() {
    }

    /**
     * Meshing workers for a level; levels below 1 act as 1 and above 5 as 5. Level 1 keeps a single
     * worker; higher levels take a growing share of the cores: 16 cores at level 3 give 4.
     */
    public static int threadsFor(int level) {
        int cores = Runtime.getRuntime().availableProcessors();
        return switch (Math.clamp(level, 1, 5)) {
            case 1 -> 1;
            case 2 -> Math.max(1, cores / 8);
            case 3 -> Math.max(1, cores / 4);
            case 4 -> Math.max(1, cores / 3);
            default -> Math.max(1, cores / 2);
        };
    }
}
