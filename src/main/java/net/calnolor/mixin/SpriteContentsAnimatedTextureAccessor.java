/*
 * Reads the synthetic this$0 field of the inner AnimatedTexture class. That field holds the
 * enclosing SpriteContents instance that owns the animation.
 */
package net.calnolor.mixin;

import net.minecraft.client.renderer.texture.SpriteContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.client.renderer.texture.SpriteContents$AnimatedTexture")
public interface SpriteContentsAnimatedTextureAccessor {
    @Accessor("this$0")
    SpriteContents prGetContents();
}
