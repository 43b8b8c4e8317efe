// Stand-in for Minecraft's FluidModel: the still material and the tint source of a fluid.
package net.minecraft.client.renderer.block;

import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.resources.model.Material;

import org.jspecify.annotations.Nullable;

public record FluidModel(Material stillMaterial, @Nullable BlockTintSource tintSource) {
}
