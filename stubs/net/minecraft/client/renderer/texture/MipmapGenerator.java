// Stand-in for Minecraft's MipmapGenerator: the target of MipmapGeneratorMixin.
package net.minecraft.client.renderer.texture;

public class MipmapGenerator {
}
