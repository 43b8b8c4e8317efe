// Stand-in for Minecraft's RandomSupport: seed mixing and fresh seeds.
package net.minecraft.world.level.levelgen;

import java.util.concurrent.atomic.AtomicLong;

public final class RandomSupport {
    private static final AtomicLong UNIQUE = new AtomicLong(System.nanoTime());

    private RandomSupport() {}

    public static long generateUniqueSeed() { return mix(UNIQUE.addAndGet(0x9E3779B97F4A7C15L)); }

    /** A 64-bit finaliser: every input bit affects every output bit. */
    public static long mix(long value) {
        value = (value ^ value >>> 30) * 0xBF58476D1CE4E5B9L;
        value = (value ^ value >>> 27) * 0x94D049BB133111EBL;
        return value ^ value >>> 31;
    }
}
