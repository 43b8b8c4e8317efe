// Stand-in for Minecraft's NoiseGeneratorSettings: range, default blocks, sea level, density graph and material rule.
package net.minecraft.world.level.levelgen;

import net.minecraft.resources.RegistryFixedCodec;
import net.minecraft.data.worldgen.WorldgenBootstrap;
import net.minecraft.core.registries.Registries;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.material.rule.MaterialRule;
import net.minecraft.world.level.levelgen.material.MaterialRules;

/**
 * Has no spawn target, aquifer, ore vein, mob generation or legacy random fields, which
 * Minecraft's NoiseGeneratorSettings carries.
 */
public record NoiseGeneratorSettings(NoiseSettings noiseSettings, BlockState defaultBlock, BlockState defaultFluid,
        NoiseRouter noiseRouter, Holder<MaterialRule> materialRule, int seaLevel) {
    /** The material rule is written as its id in the built-in material rule registry. */
    public static final Codec<NoiseGeneratorSettings> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            NoiseSettings.CODEC.fieldOf("noise").forGetter(NoiseGeneratorSettings::noiseSettings),
            BlockState.CODEC.fieldOf("default_block").forGetter(NoiseGeneratorSettings::defaultBlock),
            BlockState.CODEC.fieldOf("default_fluid").forGetter(NoiseGeneratorSettings::defaultFluid),
            NoiseRouter.CODEC.fieldOf("noise_router").forGetter(NoiseGeneratorSettings::noiseRouter),
            RegistryFixedCodec.create(Registries.MATERIAL_RULE).fieldOf("material_rule").forGetter(NoiseGeneratorSettings::materialRule),
            Codec.INT.fieldOf("sea_level").forGetter(NoiseGeneratorSettings::seaLevel)).apply(i, NoiseGeneratorSettings::new));

    public static NoiseGeneratorSettings overworld() {
        return new NoiseGeneratorSettings(new NoiseSettings(-64, 384), Blocks.STONE.defaultBlockState(),
                Blocks.WATER.defaultBlockState(), NoiseRouterData.overworld(), WorldgenBootstrap.registries().lookupOrThrow(Registries.MATERIAL_RULE).getOrThrow(MaterialRules.OVERWORLD), 63);
    }
}
