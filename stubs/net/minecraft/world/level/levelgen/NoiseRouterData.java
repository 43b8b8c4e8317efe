// Stand-in for Minecraft's NoiseRouterData: the noises and the density graph of the stand-in overworld
// (continents give sea and land, ridges give hills and valleys, a 3D noise gives caves).
package net.minecraft.world.level.levelgen;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunctions;
import net.minecraft.world.level.levelgen.densityfunction.generator.NoiseFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.InterpolatedFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.SplineFunction;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

import static net.minecraft.world.level.levelgen.densityfunction.DensityFunctions.add;
import static net.minecraft.world.level.levelgen.densityfunction.DensityFunctions.constant;
import static net.minecraft.world.level.levelgen.densityfunction.DensityFunctions.mul;

public final class NoiseRouterData {
    public static final ResourceKey<NormalNoise.NoiseParameters> CONTINENTS = key("continentalness");
    public static final ResourceKey<NormalNoise.NoiseParameters> EROSION = key("erosion");
    public static final ResourceKey<NormalNoise.NoiseParameters> RIDGES = key("ridge");
    public static final ResourceKey<NormalNoise.NoiseParameters> TEMPERATURE = key("temperature");
    public static final ResourceKey<NormalNoise.NoiseParameters> VEGETATION = key("vegetation");
    public static final ResourceKey<NormalNoise.NoiseParameters> DETAIL = key("detail");
    public static final ResourceKey<NormalNoise.NoiseParameters> CAVE = key("cave");
    public static final ResourceKey<NormalNoise.NoiseParameters> SURFACE = key("surface");
    public static final ResourceKey<NormalNoise.NoiseParameters> ICEBERG = key("iceberg");

    private NoiseRouterData() {}

    private static ResourceKey<NormalNoise.NoiseParameters> key(String name) {
        return ResourceKey.create(Registries.NOISE, Identifier.withDefaultNamespace(name));
    }

    /**
     * Each noise gets a short octave list; Minecraft registers its noises in NoiseData with longer
     * amplitude lists, continentalness for one with nine from octave -9.
     */
    public static void bootstrapNoises(Registry<NormalNoise.NoiseParameters> noises) {
        noises.register(CONTINENTS, new NormalNoise.NoiseParameters(-9, List.of(1.0, 1.0, 0.5)));
        noises.register(EROSION, new NormalNoise.NoiseParameters(-8, List.of(1.0, 0.5)));
        noises.register(RIDGES, new NormalNoise.NoiseParameters(-7, List.of(1.0, 0.5, 0.25)));
        noises.register(TEMPERATURE, new NormalNoise.NoiseParameters(-10, List.of(1.0, 0.5)));
        noises.register(VEGETATION, new NormalNoise.NoiseParameters(-9, List.of(1.0, 0.5)));
        noises.register(DETAIL, new NormalNoise.NoiseParameters(-5, List.of(1.0, 0.5)));
        noises.register(CAVE, new NormalNoise.NoiseParameters(-5, List.of(1.0, 0.5)));
        noises.register(SURFACE, new NormalNoise.NoiseParameters(-4, List.of(1.0, 0.5)));
        noises.register(ICEBERG, new NormalNoise.NoiseParameters(-4, List.of(1.0)));
    }

    /** A router whose every function is zero: no terrain, no climate. */
    public static NoiseRouter none() {
        DensityFunction zero = constant(0);
        return new NoiseRouter(zero, zero, zero, zero, zero, zero, zero, zero, zero);
    }

    /**
     * A small graph of splines over continents and ridges plus detail and cave noise, far simpler
     * than Minecraft's overworld router, so a seed gives other terrain than in Minecraft.
     */
    public static NoiseRouter overworld() {
        DensityFunction continents = new NoiseFunction(CONTINENTS, 1, 0);
        DensityFunction ridges = new NoiseFunction(RIDGES, 1, 0);
        // Surface height in 16-block units around y 64: sea floors where continents are low, hills on ridges.
        DensityFunction land = new SplineFunction(continents,
                new float[] {-1f, -0.4f, -0.1f, 0.1f, 0.4f, 1f}, new float[] {-2.8f, -1.6f, -0.15f, 0.3f, 1.2f, 2.5f});
        DensityFunction hills = new SplineFunction(ridges,
                new float[] {-1f, -0.3f, 0.2f, 1f}, new float[] {-0.4f, 0f, 0.3f, 1.6f});
        DensityFunction surface = add(constant(64), mul(constant(16), add(land, hills)));
        DensityFunction minusY = new DensityFunctions.YClampedGradient(-64, 320, 64, -320);
        // Positive below the surface: (surface - y) / 16, roughened by a small 3D noise.
        DensityFunction shape = add(mul(constant(1 / 16.0), add(surface, minusY)),
                mul(constant(0.3), new NoiseFunction(DETAIL, 1, 1)));
        // Negative where the cave noise is high: open caves, fading out above y 30.
        DensityFunction caves = add(add(constant(0.25), mul(constant(-1), new NoiseFunction(CAVE, 1, 1.5))),
                new DensityFunctions.YClampedGradient(30, 50, 0, 2));
        DensityFunction finalDensity = new DensityFunctions.HolderHolder(Holder.direct(
                new InterpolatedFunction(DensityFunctions.min(shape, caves), 4, 8)));
        DensityFunction depth = mul(constant(1 / 128.0), add(surface, minusY));
        // Fills only nine slots; Minecraft's router also carries aquifer, lava and ore vein
        // functions.
        return new NoiseRouter(finalDensity, surface, new InterpolatedFunction(surface, 16, 16),
                new NoiseFunction(TEMPERATURE, 1, 0), new NoiseFunction(VEGETATION, 1, 0),
                continents, new NoiseFunction(EROSION, 1, 0), depth, ridges);
    }
}
