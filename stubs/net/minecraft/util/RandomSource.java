// Stand-in for Minecraft's RandomSource: a seedable random number source.
package net.minecraft.util;

public interface RandomSource {
    static RandomSource create(long seed) {
        return new net.minecraft.world.level.levelgen.LegacyRandomSource(seed);
    }

    void setSeed(long seed);

    long nextLong();

    int nextInt();

    default int nextInt(int bound) {
        if (bound <= 0) throw new IllegalArgumentException("Bound must be positive");
        // A modulo of nextLong, unlike the game's bounded draw, so results differ from Minecraft's
        // for the same seed.
        return (int) Math.floorMod(nextLong() >>> 1, (long) bound);
    }

    default float nextFloat() { return (nextInt() >>> 8) * 0x1.0p-24f; }

    default double nextDouble() { return (nextLong() >>> 11) * 0x1.0p-53; }

    default boolean nextBoolean() { return (nextInt() & 1) != 0; }
}
