// Stand-in for a material (surface) rule: compiled against a context into an evaluator.
package net.minecraft.world.level.levelgen.material.rule;

import net.minecraft.world.level.levelgen.material.MaterialRuleContext;

@FunctionalInterface
public interface MaterialRule {
    RuleEvaluator compile(MaterialRuleContext context);
}
