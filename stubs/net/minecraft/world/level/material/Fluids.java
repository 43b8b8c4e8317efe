// Stand-in for Minecraft's Fluids: water and lava.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;

public final class Fluids {
    public static final Fluid WATER = new Fluid(() -> Blocks.WATER.defaultBlockState());
    public static final Fluid LAVA = new Fluid(() -> Blocks.LAVA.defaultBlockState());

    private Fluids() {}
}
