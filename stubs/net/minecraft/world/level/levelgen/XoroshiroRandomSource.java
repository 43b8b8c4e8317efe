// Stand-in for Minecraft's XoroshiroRandomSource: a xoroshiro128++ random source.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public class XoroshiroRandomSource implements RandomSource {
    private long lo, hi;

    public XoroshiroRandomSource(long seed) { setSeed(seed); }

    /**
     * Minecraft XORs the seed with a further constant before mixing both halves, so a given seed
     * yields other sequences here than in Minecraft.
     */
    @Override public void setSeed(long seed) {
        lo = RandomSupport.mix(seed);
        hi = RandomSupport.mix(seed + 0x9E3779B97F4A7C15L);
        if ((lo | hi) == 0) hi = 1;
    }

    @Override public long nextLong() {
        long a = lo, b = hi;
        long result = Long.rotateLeft(a + b, 17) + a;
        b ^= a;
        lo = Long.rotateLeft(a, 49) ^ b ^ b << 21;
        hi = Long.rotateLeft(b, 28);
        return result;
    }

    @Override public int nextInt() { return (int) (nextLong() >>> 32); }
}
