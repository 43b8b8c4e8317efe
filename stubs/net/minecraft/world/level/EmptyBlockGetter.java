// Stand-in for Minecraft's EmptyBlockGetter: a world with nothing in it.
package net.minecraft.world.level;

public enum EmptyBlockGetter implements BlockGetter {
    INSTANCE
}
