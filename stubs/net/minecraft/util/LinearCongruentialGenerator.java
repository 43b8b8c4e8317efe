// Stand-in for Minecraft's LinearCongruentialGenerator: a seed-and-salt mixing step used by the biome zoom.
package net.minecraft.util;

public final class LinearCongruentialGenerator {
    private static final long MULTIPLIER = 0x5DEECE66DL;
    private static final long INCREMENT = 0xBL;

    private LinearCongruentialGenerator() {}

    public static long next(long seed, long salt) {
        long mixed = seed * (seed * MULTIPLIER + INCREMENT);
        return mixed + salt;
    }
}
