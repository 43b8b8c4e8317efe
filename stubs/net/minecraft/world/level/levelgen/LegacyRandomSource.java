// Stand-in for Minecraft's LegacyRandomSource: a 48-bit linear congruential random source.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public class LegacyRandomSource implements RandomSource {
    private static final long MULTIPLIER = 0x5DEECE66DL, MASK = (1L << 48) - 1;
    private long seed;

    public LegacyRandomSource(long seed) { setSeed(seed); }

    @Override public void setSeed(long seed) { this.seed = (seed ^ MULTIPLIER) & MASK; }

    private int next(int bits) {
        seed = seed * MULTIPLIER + 0xBL & MASK;
        return (int) (seed >>> (48 - bits));
    }

    @Override public int nextInt() { return next(32); }

    @Override public long nextLong() { return ((long) next(32) << 32) + next(32); }

    @Override public int nextInt(int bound) {
        if (bound <= 0) throw new IllegalArgumentException("Bound must be positive");
        // Scales for every bound, unlike Minecraft, which uses remainder with rejection when the
        // bound is not a power of two.
        return (int) ((bound * (long) next(31)) >> 31);
    }
}
