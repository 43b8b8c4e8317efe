// Stand-in for Minecraft's Climate: quantised climate points, the climate sampler and a nearest-point biome list.
package net.minecraft.world.level.biome;

import java.util.List;

import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;

public final class Climate {
    private static final float QUANTIZATION = 10000.0F;

    private Climate() {}

    public static TargetPoint target(float temperature, float humidity, float continentalness, float erosion,
            float depth, float weirdness) {
        return new TargetPoint(quantize(temperature), quantize(humidity), quantize(continentalness), quantize(erosion),
                quantize(depth), quantize(weirdness));
    }

    private static long quantize(float value) { return (long) (value * QUANTIZATION); }

    public record TargetPoint(long temperature, long humidity, long continentalness, long erosion, long depth,
            long weirdness) {
        long distance(TargetPoint o) {
            long t = temperature - o.temperature, h = humidity - o.humidity, c = continentalness - o.continentalness;
            long e = erosion - o.erosion, d = depth - o.depth, w = weirdness - o.weirdness;
            return t * t + h * h + c * c + e * e + d * d + w * w;
        }
    }

    /** The six climate inputs, each a bound sampler. */
    public record Sampler(DensitySampler.Bound temperature, DensitySampler.Bound humidity,
            DensitySampler.Bound continentalness, DensitySampler.Bound erosion, DensitySampler.Bound depth,
            DensitySampler.Bound weirdness) {
        public TargetPoint sample(int x, int y, int z) {
            return target(temperature.sampleValue(x, y, z), humidity.sampleValue(x, y, z),
                    continentalness.sampleValue(x, y, z), erosion.sampleValue(x, y, z), depth.sampleValue(x, y, z),
                    weirdness.sampleValue(x, y, z));
        }
    }

    /** Values at climate points; a lookup answers the value of the nearest point. */
    public static final class ParameterList<T> {
        private final Index<T> index;

        public ParameterList(List<Leaf<T>> values) { this.index = new Index<>(List.copyOf(values)); }

        public List<Leaf<T>> values() { return index.leaves; }

        public T findValue(TargetPoint target) { return index.search(target).value(); }
    }

    /**
     * A leaf here is a single point; Minecraft's climate parameters are ranges plus an offset,
     * measured by distance to each range.
     */
    public record Leaf<T>(TargetPoint point, T value) {}

    /**
     * Nearest-point search that starts from the previous result of this thread, so of two equally near points
     * the one found last time stays.
     */
    private static final class Index<T> {
        private final List<Leaf<T>> leaves;
        private final ThreadLocal<Leaf<T>> lastResult = new ThreadLocal<>();

        Index(List<Leaf<T>> leaves) { this.leaves = leaves; }

        /**
         * An empty leaf list returns null here, so findValue then throws NullPointerException;
         * Minecraft refuses an empty list when building, and walks an R-tree instead of this scan
         * over every leaf.
         */
        Leaf<T> search(TargetPoint target) {
            Leaf<T> best = lastResult.get();
            long bestDistance = best == null ? Long.MAX_VALUE : best.point().distance(target);
            for (Leaf<T> leaf : leaves) {
                long distance = leaf.point().distance(target);
                if (distance < bestDistance) {
                    best = leaf;
                    bestDistance = distance;
                }
            }
            lastResult.set(best);
            return best;
        }
    }
}
