/*
 * Stops a sprite animation from advancing when the sprite belongs to an animation kind that is
 * disabled. On each tick it goes from the animation state to its AnimatedTexture, then through the
 * accessor to the owning SpriteContents. It looks up the kind by sprite name and cancels the tick
 * when that kind is switched off.
 */
package net.calnolor.mixin;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.calnolor.render.PrAnimations;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.client.renderer.texture.SpriteContents$AnimationState")
abstract class SpriteContentsAnimationStateMixin {
    @Shadow @Final
    private SpriteContents.AnimatedTexture animationInfo;

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void prAnimationTick(CallbackInfo ci) {
        SpriteContentsAnimatedTextureAccessor anim = (SpriteContentsAnimatedTextureAccessor) this.animationInfo;
        SpriteContents contents = anim.prGetContents();
        if (contents == null) {
            return;
        }

        PrAnimations.Kind kind = PrAnimations.kindOf(contents.name());
        // A null kind means the sprite is not classified, so it animates normally. Only a known
        // kind that is disabled freezes the animation.
        if (kind != null && !kind.enabled()) {
            ci.cancel();
        }
    }
}
