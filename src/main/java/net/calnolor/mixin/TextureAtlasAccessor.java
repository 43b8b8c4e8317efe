/*
 * Exposes a texture atlas's private list of sprite animation states, so other code can walk every
 * animated texture in the atlas.
 */
package net.calnolor.mixin;

import java.util.List;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(TextureAtlas.class)
public interface TextureAtlasAccessor {
    @Accessor("animatedTexturesStates")
    List<SpriteContents.AnimationState> prGetAnimatedTextures();
}
