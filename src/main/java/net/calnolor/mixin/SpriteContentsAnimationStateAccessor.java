/*
 * Exposes the animationInfo field of a sprite's AnimationState, that is, the AnimatedTexture that
 * the state advances through on each tick.
 */
package net.calnolor.mixin;

import net.minecraft.client.renderer.texture.SpriteContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.client.renderer.texture.SpriteContents$AnimationState")
public interface SpriteContentsAnimationStateAccessor {
    @Accessor("animationInfo")
    SpriteContents.AnimatedTexture prGetAnimationInfo();
}
