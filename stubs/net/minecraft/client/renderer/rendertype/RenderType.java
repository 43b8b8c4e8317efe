// Stand-in for Minecraft's RenderType: the target of RenderTypeAccessor.
package net.minecraft.client.renderer.rendertype;

public class RenderType {
}
