// Stand-in for Minecraft's NormalNoise: seeded octave value noise in [-1, 1].
package net.minecraft.world.level.levelgen.synth;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.mojang.serialization.Codec;
import java.util.List;

import net.minecraft.world.level.levelgen.RandomSupport;

public final class NormalNoise {
    private final long[] seeds;
    private final double[] frequencies;
    private final double[] amplitudes;

    /**
     * This is hashed value noise, not Minecraft's paired Perlin noise, so one seed gives other
     * values than in the game.
     */
    public NormalNoise(long seed, NoiseParameters parameters) {
        int n = parameters.amplitudes().size();
        seeds = new long[n];
        frequencies = new double[n];
        amplitudes = new double[n];
        double total = 0;
        for (double a : parameters.amplitudes()) total += Math.abs(a);
        for (int i = 0; i < n; i++) {
            seeds[i] = RandomSupport.mix(seed + i);
            frequencies[i] = Math.pow(2, parameters.firstOctave() + i);
            // Amplitudes are scaled so their absolute sum is one, while Minecraft scales by a
            // factor set from the octave span.
            amplitudes[i] = parameters.amplitudes().get(i) / total;
        }
    }

    public double getValue(double x, double y, double z) {
        double sum = 0;
        for (int i = 0; i < seeds.length; i++) {
            double f = frequencies[i];
            sum += amplitudes[i] * octave(seeds[i], x * f, y * f, z * f);
        }
        return sum;
    }

    private static double octave(long seed, double x, double y, double z) {
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y), z0 = (int) Math.floor(z);
        double fx = smooth(x - x0), fy = smooth(y - y0), fz = smooth(z - z0);
        double v = 0;
        for (int corner = 0; corner < 8; corner++) {
            int dx = corner & 1, dy = corner >> 1 & 1, dz = corner >> 2;
            double w = (dx == 0 ? 1 - fx : fx) * (dy == 0 ? 1 - fy : fy) * (dz == 0 ? 1 - fz : fz);
            if (w != 0) v += w * lattice(seed, x0 + dx, y0 + dy, z0 + dz);
        }
        return v;
    }

    private static double smooth(double t) { return t * t * (3 - 2 * t); }

    private static double lattice(long seed, int x, int y, int z) {
        long h = RandomSupport.mix(seed ^ x * 0x632BE59BD9B4E019L ^ y * 0x85157AF5L ^ z * 0x9E3779B97F4A7C15L);
        return (h >>> 11) * 0x1.0p-52 - 1.0;
    }

    /** Octave amplitudes from the lowest frequency, 2^firstOctave, up. */
    public record NoiseParameters(int firstOctave, List<Double> amplitudes) {
        public static final Codec<NoiseParameters> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("firstOctave").forGetter(NoiseParameters::firstOctave),
                Codec.DOUBLE.listOf().fieldOf("amplitudes").forGetter(NoiseParameters::amplitudes)).apply(i, NoiseParameters::new));
    }
}
