/*
 * Before a sprite's mip levels are increased, fixes the colors of transparent pixels in its
 * original image through PrMipmaps.
 */
package net.calnolor.mixin;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.calnolor.render.PrMipmaps;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SpriteContents.class)
abstract class SpriteContentsMixin {
    @Shadow private NativeImage originalImage;
    @Shadow NativeImage[] byMipLevel;

    @Inject(method = "increaseMipLevel", at = @At("HEAD"))
    private void prFixTransparentBorders(int mipmapLevels, CallbackInfo ci) {
        PrMipmaps.fixTransparentColor(originalImage);

        // Points mip level zero at the adjusted original image. This step is skipped when the mip
        // array is null or empty.
        if (byMipLevel != null && byMipLevel.length > 0) {
            byMipLevel[0] = originalImage;
        }
    }
}
