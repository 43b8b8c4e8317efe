// Stand-in for Minecraft's BlockGetter: the world a shape is asked in.
package net.minecraft.world.level;

public interface BlockGetter {
}
