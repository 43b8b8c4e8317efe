/*
 * Picks the biome for a block position by jittering the eight corners of the enclosing parent cell
 * and taking the nearest one, then asking the resolver for that corner's biome. Corner offsets
 * come from a seeded LCG chain per corner. They are stored in a direct-mapped cache of parent
 * cells: each slot keeps one packed key and 24 doubles, and a read with a different key overwrites
 * the slot.
 */
package net.calnolor.farlands.gen;

import java.util.Arrays;

import net.minecraft.core.Holder;
import net.minecraft.util.LinearCongruentialGenerator;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeResolver;

/**
 * A biome zoom that caches the per-corner jitter offsets.
 *
 * <p>The offsets of a parent cell's eight corners depend only on the seed and the integer
 * coordinates, so they are computed the first time the cell is read and kept in a
 * direct-mapped cache of {@value #SLOTS} cells for later reads inside that cell.
 */
final class ZoomBiomes extends BiomeManager {
    private static final int BITS = 9;
    private static final int SLOTS = 1 << BITS;

    private final BiomeResolver resolver;
    private final long seed;
    private final long[] keys = new long[SLOTS];
    /**
     * Three offsets (x, y, z) per corner and eight corners per slot, stored at slot * 24 + corner
     * * 3.
     */
    private final double[] fiddles = new double[SLOTS * 24];

    ZoomBiomes(BiomeResolver resolver, long seed) {
        super(resolver, seed);
        this.resolver = resolver;
        this.seed = seed;
        // Every slot starts at Long.MIN_VALUE, so the first read of a cell misses and fills the
        // slot.
        Arrays.fill(keys, Long.MIN_VALUE);
    }

    private static long pack(int x, int y, int z) {
        // Keeps the low 26 bits of x and z and the low 12 bits of y, placing x in bits 38 to 63, z
        // in bits 12 to 37 and y in bits 0 to 11.
        return ((long) (x & 0x3FF_FFFF) << 38)
                | ((long) (z & 0x3FF_FFFF) << 12)
                | (y & 0xFFFL);
    }

    private static double fiddle(long value) {
        // Ten bits taken from above the low 24 give 0 to 1023; for example, 512 maps to 0.5 and
        // then to 0.0, so every offset falls in [-0.45, 0.45).
        double uniform = Math.floorMod(value >> 24, 1024) / 1024.0;
        return (uniform - 0.5) * 0.9;
    }

    /** Computes the jitter offsets for the eight corners of a parent cell. */
    private void fill(int base, int parentX, int parentY, int parentZ) {
        for (int i = 0; i < 8; i++) {
            // Corner index bits: 4 selects x+1, 2 selects y+1 and 1 selects z+1; getBiome decodes
            // the winning corner the same way.
            int cornerX = (i & 4) == 0 ? parentX : parentX + 1;
            int cornerY = (i & 2) == 0 ? parentY : parentY + 1;
            int cornerZ = (i & 1) == 0 ? parentZ : parentZ + 1;
            long value = seed;
            value = LinearCongruentialGenerator.next(value, cornerX);
            value = LinearCongruentialGenerator.next(value, cornerY);
            value = LinearCongruentialGenerator.next(value, cornerZ);
            value = LinearCongruentialGenerator.next(value, cornerX);
            value = LinearCongruentialGenerator.next(value, cornerY);
            value = LinearCongruentialGenerator.next(value, cornerZ);
            fiddles[base + i * 3] = fiddle(value);
            value = LinearCongruentialGenerator.next(value, seed);
            fiddles[base + i * 3 + 1] = fiddle(value);
            value = LinearCongruentialGenerator.next(value, seed);
            fiddles[base + i * 3 + 2] = fiddle(value);
        }
    }

    @Override
    public Holder<Biome> getBiome(int x, int y, int z) {
        int absX = x - 2;
        int absY = y - 2;
        int absZ = z - 2;
        // Example: x = 5 gives absX 3, parent 0 and fraction 0.75; x = 6 gives absX 4, parent 1
        // and fraction 0.
        int parentX = absX >> 2;
        int parentY = absY >> 2;
        int parentZ = absZ >> 2;
        double fractX = (absX & 3) / 4.0;
        double fractY = (absY & 3) / 4.0;
        double fractZ = (absZ & 3) / 4.0;
        // Fibonacci hashing spreads clustered parent coordinates across the slots.
        long key = pack(parentX, parentY, parentZ);
        int slot = (int) ((key * -7046029254386353131L) >>> (64 - BITS));
        int base = slot * 24;
        if (keys[slot] != key) {
            fill(base, parentX, parentY, parentZ);
            keys[slot] = key;
        }
        int minI = 0;
        double min = Double.POSITIVE_INFINITY;
        for (int i = 0; i < 8; i++) {
            double distanceX = (i & 4) == 0 ? fractX : fractX - 1.0;
            double distanceY = (i & 2) == 0 ? fractY : fractY - 1.0;
            double distanceZ = (i & 1) == 0 ? fractZ : fractZ - 1.0;
            double dz = distanceZ + fiddles[base + i * 3 + 2];
            double dy = distanceY + fiddles[base + i * 3 + 1];
            double dx = distanceX + fiddles[base + i * 3];
            double next = dz * dz + dy * dy + dx * dx;
            // The strict comparison keeps the lower corner index on a tie.
            if (min > next) {
                minI = i;
                min = next;
            }
        }
        return resolver.getNoiseBiome(
                (minI & 4) == 0 ? parentX : parentX + 1,
                (minI & 2) == 0 ? parentY : parentY + 1,
                (minI & 1) == 0 ? parentZ : parentZ + 1);
    }
}
