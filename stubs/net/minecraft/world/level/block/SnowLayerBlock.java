// Stand-in for Minecraft's SnowLayerBlock: the thin snow layer block.
package net.minecraft.world.level.block;

import net.minecraft.world.phys.shapes.VoxelShape;

public class SnowLayerBlock extends Block {
    public SnowLayerBlock(String name) {
        super(name, new Properties().shape(new VoxelShape(0, 0, 0, 1, 0.125, 1)).noCollision());
    }
}
