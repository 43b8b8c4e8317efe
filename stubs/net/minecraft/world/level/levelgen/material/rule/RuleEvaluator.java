// Stand-in for the material rule evaluator: the block a compiled rule gives at a position, or null.
package net.minecraft.world.level.levelgen.material.rule;

import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

@FunctionalInterface
public interface RuleEvaluator {
    @Nullable BlockState tryApply(int x, int y, int z);
}
