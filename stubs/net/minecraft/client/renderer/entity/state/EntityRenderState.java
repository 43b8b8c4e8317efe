// Stand-in for Minecraft's EntityRenderState: the target of EntityRenderStateMixin.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
}
