// Stand-in for Minecraft's BlockStateModel: its parts and its particle material.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.resources.model.Material;
import net.minecraft.util.RandomSource;

public record BlockStateModel(List<BlockStateModelPart> parts, Material particleMaterial) {
    public void collectParts(RandomSource random, List<BlockStateModelPart> out) {
        out.addAll(parts);
    }
}
