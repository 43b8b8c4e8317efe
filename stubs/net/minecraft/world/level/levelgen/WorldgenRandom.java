// Stand-in for Minecraft's WorldgenRandom: a random source reseeded per chunk, feature and decoration.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public class WorldgenRandom implements RandomSource {
    private final RandomSource source;

    public WorldgenRandom(RandomSource source) { this.source = source; }

    @Override public void setSeed(long seed) { source.setSeed(seed); }
    @Override public long nextLong() { return source.nextLong(); }
    @Override public int nextInt() { return source.nextInt(); }
    @Override public int nextInt(int bound) { return source.nextInt(bound); }

    /** Seeds from the level seed and a block origin; returns the seed used. */
    public long setDecorationSeed(long levelSeed, int x, int z) {
        long seed = RandomSupport.mix(levelSeed ^ RandomSupport.mix((long) x << 32 ^ z & 0xFFFFFFFFL));
        setSeed(seed);
        return seed;
    }

    public void setFeatureSeed(long decorationSeed, int index, int step) {
        setSeed(RandomSupport.mix(decorationSeed + 10000L * step + index));
    }

    public void setLargeFeatureSeed(long seed, int chunkX, int chunkZ) {
        setSeed(RandomSupport.mix(seed ^ RandomSupport.mix(((long) chunkX << 32) + chunkZ)));
    }
}
