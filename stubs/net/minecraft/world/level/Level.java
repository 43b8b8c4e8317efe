// Stand-in for Minecraft's Level: a world of one dimension.
package net.minecraft.world.level;

public abstract class Level {
    public abstract boolean isClientSide();
}
