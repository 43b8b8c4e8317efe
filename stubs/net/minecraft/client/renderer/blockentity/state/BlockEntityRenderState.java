// Stand-in for Minecraft's BlockEntityRenderState: the target of BlockEntityRenderStateMixin.
package net.minecraft.client.renderer.blockentity.state;

public class BlockEntityRenderState {
}
