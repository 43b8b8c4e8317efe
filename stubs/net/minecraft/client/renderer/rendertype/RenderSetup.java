// Stand-in for Minecraft's RenderSetup: the target of RenderSetupAccessor.
package net.minecraft.client.renderer.rendertype;

public class RenderSetup {
}
