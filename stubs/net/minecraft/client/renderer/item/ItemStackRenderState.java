// Stand-in for Minecraft's ItemStackRenderState: an item's render state (a type only).
package net.minecraft.client.renderer.item;

public class ItemStackRenderState {
}
