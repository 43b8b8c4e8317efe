// Stand-in for Minecraft's TextureAtlas: the target of TextureAtlasAccessor.
package net.minecraft.client.renderer.texture;

public class TextureAtlas {
}
