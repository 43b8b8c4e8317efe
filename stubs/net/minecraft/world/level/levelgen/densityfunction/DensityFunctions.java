// Stand-in for Minecraft's DensityFunctions: the leaf nodes (constant, Y gradient, holder) and node factories.
package net.minecraft.world.level.levelgen.densityfunction;

import net.minecraft.world.level.levelgen.synth.NormalNoise;
import net.minecraft.world.level.levelgen.densityfunction.op.SplineFunction;
import net.minecraft.world.level.levelgen.densityfunction.op.InterpolatedFunction;
import net.minecraft.world.level.levelgen.densityfunction.generator.NoiseFunction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.core.registries.Registries;
import java.util.List;
import java.util.ArrayList;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.Codec;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.op.BinaryFunction;

public final class DensityFunctions {
    private DensityFunctions() {}

    static Codec<DensityFunction> directCodec() {
        Codec<DensityFunction> df = DensityFunction.DIRECT_CODEC;
        // Only the object form with an "argument" field is read here; Minecraft also accepts a
        // bare number as a constant.
        MapCodec<Constant> constant = Codec.DOUBLE.fieldOf("argument").xmap(Constant::new, Constant::value);
        MapCodec<HolderHolder> holder = RegistryFileCodec.create(Registries.DENSITY_FUNCTION, df).fieldOf("argument")
                .xmap(HolderHolder::new, HolderHolder::function);
        MapCodec<YClampedGradient> gradient = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.INT.fieldOf("from_y").forGetter(YClampedGradient::fromY), Codec.INT.fieldOf("to_y").forGetter(YClampedGradient::toY),
                Codec.DOUBLE.fieldOf("from_value").forGetter(YClampedGradient::fromValue),
                Codec.DOUBLE.fieldOf("to_value").forGetter(YClampedGradient::toValue)).apply(i, YClampedGradient::new));
        // Sums, products, minimums and maximums form one type, "binary", whose "op" field holds
        // the enum name; Minecraft writes each as its own type, such as "add" or "min".
        MapCodec<BinaryFunction> binary = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.xmap(BinaryFunction.Type::valueOf, BinaryFunction.Type::name).fieldOf("op").forGetter(BinaryFunction::type),
                df.fieldOf("argument1").forGetter(BinaryFunction::left), df.fieldOf("argument2").forGetter(BinaryFunction::right))
                .apply(i, BinaryFunction::new));
        // Cell sizes are fields of the node here; Minecraft's interpolated node holds only its
        // argument and takes cell sizes from the noise settings.
        MapCodec<InterpolatedFunction> interpolated = RecordCodecBuilder.mapCodec(i -> i.group(
                df.fieldOf("argument").forGetter(InterpolatedFunction::input),
                Codec.INT.fieldOf("cell_xz").forGetter(InterpolatedFunction::cellSizeXz),
                Codec.INT.fieldOf("cell_y").forGetter(InterpolatedFunction::cellSizeY)).apply(i, InterpolatedFunction::new));
        Codec<float[]> floats = Codec.FLOAT.listOf().xmap(list -> {
            float[] array = new float[list.size()];
            for (int n = 0; n < array.length; n++) array[n] = list.get(n);
            return array;
        }, array -> {
            List<Float> list = new ArrayList<>();
            for (float value : array) list.add(value);
            return list;
        });
        // A spline here is two flat float arrays, locations and values, with no derivatives or
        // nested splines, unlike Minecraft's cubic spline format.
        MapCodec<SplineFunction> spline = RecordCodecBuilder.mapCodec(i -> i.group(
                df.fieldOf("coordinate").forGetter(SplineFunction::input), floats.fieldOf("locations").forGetter(SplineFunction::locations),
                floats.fieldOf("values").forGetter(SplineFunction::values)).apply(i, SplineFunction::new));
        MapCodec<NoiseFunction> noise = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.xmap(id -> ResourceKey.create(Registries.NOISE, Identifier.parse(id)),
                        (ResourceKey<NormalNoise.NoiseParameters> key) -> key.identifier().toString()).fieldOf("noise").forGetter(NoiseFunction::noise),
                Codec.DOUBLE.fieldOf("xz_scale").forGetter(NoiseFunction::xzScale),
                Codec.DOUBLE.fieldOf("y_scale").forGetter(NoiseFunction::yScale)).apply(i, NoiseFunction::new));
        return Codec.STRING.dispatch("type", f -> f instanceof Constant ? "constant" : f instanceof HolderHolder ? "holder"
                        : f instanceof YClampedGradient ? "y_clamped_gradient" : f instanceof BinaryFunction ? "binary"
                        : f instanceof InterpolatedFunction ? "interpolated" : f instanceof SplineFunction ? "spline"
                        : f instanceof NoiseFunction ? "noise" : null,
                type -> switch (type) {
                    case "constant" -> constant;
                    case "holder" -> holder;
                    case "y_clamped_gradient" -> gradient;
                    case "binary" -> binary;
                    case "interpolated" -> interpolated;
                    case "spline" -> spline;
                    case "noise" -> noise;
                    default -> null;
                });
    }

    public static DensityFunction constant(double value) { return new Constant(value); }

    public static DensityFunction add(DensityFunction a, DensityFunction b) { return new BinaryFunction(BinaryFunction.Type.ADD, a, b); }

    public static DensityFunction mul(DensityFunction a, DensityFunction b) { return new BinaryFunction(BinaryFunction.Type.MUL, a, b); }

    public static DensityFunction min(DensityFunction a, DensityFunction b) { return new BinaryFunction(BinaryFunction.Type.MIN, a, b); }

    /** A node registered elsewhere, reached through its holder. */
    public record HolderHolder(Holder<DensityFunction> function) implements DensityFunction {
        @Override public DensitySampler compileSampler(CompileContext context) { return function.value().compileSampler(context); }

        @Override public DensityFunction rewriteChildren(DfRewriteRule rule) {
            DensityFunction inner = rule.rewrite(function.value());
            return inner == function.value() ? this : new HolderHolder(Holder.direct(inner));
        }

        @Override public Interval range() { return function.value().range(); }
        @Override public int domainAxes() { return function.value().domainAxes(); }
    }

    public record Constant(double value) implements DensityFunction {
        @Override public DensitySampler compileSampler(CompileContext context) {
            float v = (float) value;
            return (c, x, y, z) -> v;
        }

        @Override public DensityFunction rewriteChildren(DfRewriteRule rule) { return this; }
        @Override public Interval range() { return new Interval(value, value); }
        @Override public int domainAxes() { return 0; }
    }

    /** fromValue at fromY, toValue at toY, linear between and clamped outside. */
    public record YClampedGradient(int fromY, int toY, double fromValue, double toValue) implements DensityFunction {
        @Override public DensitySampler compileSampler(CompileContext context) {
            return (c, x, y, z) -> {
                double t = Math.clamp((double) (y - fromY) / (toY - fromY), 0.0, 1.0);
                return (float) (fromValue + t * (toValue - fromValue));
            };
        }

        @Override public DensityFunction rewriteChildren(DfRewriteRule rule) { return this; }
        @Override public Interval range() { return new Interval(Math.min(fromValue, toValue), Math.max(fromValue, toValue)); }
        @Override public int domainAxes() { return DensityFunction.axesFrom(Direction.Axis.Y); }
    }
}
