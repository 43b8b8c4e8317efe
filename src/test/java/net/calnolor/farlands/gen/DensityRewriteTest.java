/*
 * Checks density-function rewrites on the test world's final density. StripCaves must remove cave
 * noise while keeping detail, StripInterpolation must remove interpolation and report the cell
 * size, and CornerCache must produce the same volume samples as the plain function. nodes walks
 * the tree with a rule that returns each child unchanged, so the walk only records nodes and never
 * alters the function.
 */
package net.calnolor.farlands.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.util.context.ContextMap;
import net.minecraft.world.level.levelgen.NoiseRouterData;
import net.minecraft.world.level.levelgen.densityfunction.DensityBufferPool;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunctions;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensitySamplerSet;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.densityfunction.ScopedDensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.generator.NoiseFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.InterpolatedFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.SplineFunction;

import org.junit.jupiter.api.Test;

class DensityRewriteTest {
    private final TestWorld w = TestWorld.get();
    private final DensityFunction finalDensity = w.generator.generatorSettings().value().noiseRouter().finalDensity();

    /** Every node below the function, holders looked through. */
    private static Set<Object> nodes(DensityFunction function) {
        Set<Object> seen = new HashSet<>();
        function.rewriteChildren(new net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule() {
            @Override
            public DensityFunction rewrite(DensityFunction child) {
                // Noise nodes are recorded by their noise holder so named noises such as CAVE and
                // DETAIL can be looked up; every other node is recorded by its class.
                seen.add(child instanceof NoiseFunction noise ? noise.noise() : child.getClass());
                // Recurses by hand, since rewriteChildren only visits direct children; the root
                // itself is never added to the set.
                child.rewriteChildren(this);
                return child;
            }
        });
        return seen;
    }

    @Test
    void terrainShapeDropsTheCavesAndStripInterpolationTheCells() {
        assertTrue(nodes(finalDensity).contains(NoiseRouterData.CAVE));
        DensityFunction shape = StripCaves.terrainShape(finalDensity);
        assertFalse(nodes(shape).contains(NoiseRouterData.CAVE));
        assertTrue(nodes(shape).contains(NoiseRouterData.DETAIL));
        // interpolated cells are kept whole when only the outside is asked for
        assertSame(finalDensity, StripCaves.outsideCells(finalDensity));
        // two shaped sides are left alone
        DensityFunction spline = new SplineFunction(DensityFunctions.constant(0), new float[] {0, 1}, new float[] {0, 1});
        DensityFunction both = DensityFunctions.min(spline, spline);
        // A min of two splines has two shaped sides, so terrainShape returns the same instance
        // untouched.
        assertSame(both, StripCaves.terrainShape(both));

        StripInterpolation strip = new StripInterpolation();
        DensityFunction bare = strip.rewrite(finalDensity);
        // The strip reports that it found interpolation, with a cell size of 4 horizontally and 8
        // vertically.
        assertEquals(List.of(true, 4, 8), List.of(strip.found, strip.cellXz, strip.cellY));
        assertFalse(nodes(bare).contains(InterpolatedFunction.class));
    }

    @Test
    void cornerCacheFillsVolumesLikeThePlainInterpolation() {
        // wrap returns a new function, and sampling it needs a CornerCache placed in the sampler
        // context under CornerCache.KEY.
        DensityFunction cached = CornerCache.wrap(finalDensity);
        assertNotSame(finalDensity, cached);
        CornerCache cache = new CornerCache(-64, 320);
        // The cache goes in as a user field so samplers built from this context can reach it.
        SamplerContext context = SamplerContext.builder()
                .setUserFields(ContextMap.builder().set(CornerCache.KEY, cache).build())
                .useBufferArena(new DensityBufferPool(4)).build();
        DensitySamplerSet samplers = w.world.randomState.samplersWithContext(context);
        DensitySampler.Bound viaCache = samplers.get(cached), plain = samplers.get(finalDensity);
        DensityVolume inside = new DensityVolume(13, 21, 9, 101, 37, -37, 2, 1, 2);
        DensityVolume outside = new DensityVolume(5, 9, 5, 500, 37, 500, 1, 1, 1);
        cache.begin(90, -50, 140, 0);
        // inside is sampled twice, before and after outside, so the second pass runs on whatever
        // the cache kept from earlier and must still match within 1e-4 at every index.
        for (DensityVolume volume : new DensityVolume[] {inside, outside, inside}) {
            // Both scoped buffers close before the next volume is sampled.
            try (ScopedDensityBuffer a = viaCache.sampleVolume(volume); ScopedDensityBuffer b = plain.sampleVolume(volume)) {
                for (int i = 0; i < volume.size(); i++) assertEquals(b.get(i), a.get(i), 1e-4f);
            }
        }
        // end closes the span that begin opened.
        cache.end();
    }
}
