// Stand-in for Minecraft's BlockStateModel: the baked model of a block state, its parts and particle material
// (by default: none, and the missing sprite).
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.Material;
import net.minecraft.data.AtlasIds;
import net.minecraft.util.RandomSource;

public interface BlockStateModel {
    default void collectParts(RandomSource random, List<BlockStateModelPart> out) {
    }

    default Material particleMaterial() {
        return new Material(Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS).missingSprite());
    }

    /** A model made of fixed parts. */
    record Simple(List<BlockStateModelPart> parts, Material particleMaterial) implements BlockStateModel {
        @Override
        public void collectParts(RandomSource random, List<BlockStateModelPart> out) {
            out.addAll(parts);
        }
    }
}
