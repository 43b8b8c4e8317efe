// Stand-in for the material (surface) rules: blocks chosen by sequence and condition, and the stand-in overworld's rule
// (grass, sand or snow on the floor, dirt or sand under it, stone below).
package net.minecraft.world.level.levelgen.material;

import net.minecraft.resources.Identifier;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.material.rule.MaterialRule;
import net.minecraft.world.level.levelgen.material.rule.RuleEvaluator;

public final class MaterialRules {
    public static final ResourceKey<MaterialRule> OVERWORLD = ResourceKey.create(Registries.MATERIAL_RULE, Identifier.withDefaultNamespace("overworld"));

    private MaterialRules() {}

    public interface Condition {
        boolean test(MaterialRuleContext context);
    }

    public static final Condition ON_FLOOR = c -> c.stoneDepthAbove <= 1;
    /**
     * UNDER_FLOOR here allows a stone depth up to the surface depth; Minecraft's UNDER_FLOOR
     * allows one block more, up to the surface depth plus 1.
     */
    public static final Condition UNDER_FLOOR = c -> c.stoneDepthAbove <= c.surfaceDepth();
    public static final Condition DRY = c -> c.waterHeight == Integer.MIN_VALUE || c.blockY >= c.waterHeight - 1;
    public static final Condition ABOVE_PRELIMINARY_SURFACE = c -> c.blockY >= c.getMinSurfaceLevel();

    @SafeVarargs
    public static Condition biome(ResourceKey<Biome>... keys) {
        return c -> {
            for (ResourceKey<Biome> key : keys) if (c.biome().is(key)) return true;
            return false;
        };
    }

    public static MaterialRule state(BlockState state) { return context -> (x, y, z) -> state; }

    public static MaterialRule sequence(MaterialRule... rules) {
        return context -> {
            RuleEvaluator[] compiled = new RuleEvaluator[rules.length];
            for (int i = 0; i < rules.length; i++) compiled[i] = rules[i].compile(context);
            return (x, y, z) -> {
                for (RuleEvaluator rule : compiled) {
                    BlockState state = rule.tryApply(x, y, z);
                    if (state != null) return state;
                }
                return null;
            };
        };
    }

    public static MaterialRule ifTrue(Condition condition, MaterialRule then) {
        return context -> {
            RuleEvaluator inner = then.compile(context);
            return (x, y, z) -> condition.test(context) ? inner.tryApply(x, y, z) : null;
        };
    }

    public static MaterialRule overworld() {
        Condition sandy = biome(Biomes.DESERT);
        MaterialRule sand = state(Blocks.SAND.defaultBlockState());
        MaterialRule floor = sequence(
                ifTrue(c -> !DRY.test(c), sand),
                ifTrue(sandy, sand),
                ifTrue(biome(Biomes.SNOWY_PLAINS), state(Blocks.SNOW_BLOCK.defaultBlockState())),
                state(Blocks.GRASS_BLOCK.defaultBlockState()));
        MaterialRule under = sequence(ifTrue(sandy, sand), ifTrue(c -> !DRY.test(c), sand),
                state(Blocks.DIRT.defaultBlockState()));
        return ifTrue(ABOVE_PRELIMINARY_SURFACE, sequence(ifTrue(ON_FLOOR, floor), ifTrue(UNDER_FLOOR, under)));
    }
}
