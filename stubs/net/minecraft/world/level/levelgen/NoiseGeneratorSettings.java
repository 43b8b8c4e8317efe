// Stand-in for Minecraft's NoiseGeneratorSettings: range, default blocks, sea level, density graph and material rule.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.material.rule.MaterialRule;
import net.minecraft.world.level.levelgen.material.MaterialRules;

public record NoiseGeneratorSettings(NoiseSettings noiseSettings, BlockState defaultBlock, BlockState defaultFluid,
        NoiseRouter noiseRouter, Holder<MaterialRule> materialRule, int seaLevel) {

    public static NoiseGeneratorSettings overworld() {
        return new NoiseGeneratorSettings(new NoiseSettings(-64, 384), Blocks.STONE.defaultBlockState(),
                Blocks.WATER.defaultBlockState(), NoiseRouterData.overworld(), Holder.direct(MaterialRules.overworld()), 63);
    }
}
