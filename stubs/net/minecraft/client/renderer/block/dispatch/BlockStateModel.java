// Stand-in for Minecraft's BlockStateModel: the baked model of a block state (no geometry is modelled here).
package net.minecraft.client.renderer.block.dispatch;

public interface BlockStateModel {
}
