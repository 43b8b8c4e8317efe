// Stand-in for Minecraft's density rewrite rule: maps a density node to its replacement.
package net.minecraft.world.level.levelgen.densityfunction;

@FunctionalInterface
public interface DfRewriteRule {
    DensityFunction rewrite(DensityFunction function);
}
