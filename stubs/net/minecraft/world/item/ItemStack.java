// Stand-in for Minecraft's ItemStack: a stack of items (a type only).
package net.minecraft.world.item;

public class ItemStack {
}
