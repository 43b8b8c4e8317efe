// Stand-in for Minecraft's LiquidBlock: a block whose own state is its fluid.
package net.minecraft.world.level.block;

import net.minecraft.world.phys.shapes.VoxelShape;

public class LiquidBlock extends Block {
    public LiquidBlock() {
        super(VoxelShape.EMPTY, VoxelShape.EMPTY, RenderShape.INVISIBLE, true);
    }
}
