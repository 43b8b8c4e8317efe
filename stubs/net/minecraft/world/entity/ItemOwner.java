// Stand-in for Minecraft's ItemOwner: whoever holds a drawn item (a type only).
package net.minecraft.world.entity;

public interface ItemOwner {
}
