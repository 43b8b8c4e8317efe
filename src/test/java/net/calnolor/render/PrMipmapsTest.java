/*
 * Pins down PrMipmaps' two steps for cut-out textures. fixTransparentColor gives fully transparent
 * texels an RGB taken from visible ones, and alphaBlend folds four texels into one, weighting each
 * texel's colour by its alpha. The first test runs the two in sequence on a 2x2 image, and the
 * second covers the all-transparent average and which texels serve as fill sources.
 */
package net.calnolor.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.platform.NativeImage;

import org.junit.jupiter.api.Test;

class PrMipmapsTest {

    @Test
    void cutOutTextureKeepsItsOpaqueColourAtMipLevelOne() {
        NativeImage image = new NativeImage(2, 2, false);
        image.setPixel(0, 0, 0xFF2040C0);
        PrMipmaps.fixTransparentColor(image);
        // The three unset texels start as 0, which is transparent black; the fill copies the
        // opaque texel's RGB into them and leaves their alpha at 0.
        assertEquals(0x002040C0, image.getPixel(1, 1));
        int level1 = PrMipmaps.alphaBlend(image.getPixel(0, 0), image.getPixel(1, 0), image.getPixel(0, 1), image.getPixel(1, 1));
        // Alpha is the plain mean, 255 / 4 = 63.75, expected as 0x40, while the RGB comes only
        // from the opaque texel because zero-alpha texels carry no weight.
        assertEquals(0x402040C0, level1);
        // Black transparent texels add no colour either.
        assertEquals(0x402040C0, PrMipmaps.alphaBlend(0xFF2040C0, 0, 0, 0));
    }

    @Test
    void fullyTransparentTexelsAverageUnweightedAndFillOnlyFromVisibleOnes() {
        // With every alpha at 0 there is no weight, so RGB is a plain mean: (0x10 + 0x30 + 0 + 0)
        // / 4 = 0x10, and alpha stays 0.
        assertEquals(0x00000010, PrMipmaps.alphaBlend(0x00000010, 0x00000030, 0, 0));
        NativeImage row = new NativeImage(3, 1, false);
        row.setPixel(0, 0, 0x80FFFFFF);
        row.setPixel(2, 0, 0x00123456);
        PrMipmaps.fixTransparentColor(row);
        // The middle texel takes white from the half-transparent texel at x 0, not from the
        // transparent coloured texel at x 2.
        assertEquals(0x00FFFFFF, row.getPixel(1, 0));
        // A transparent texel that already has a colour keeps it.
        assertEquals(0x00123456, row.getPixel(2, 0));
        // A texel with any alpha is left unchanged.
        assertEquals(0x80FFFFFF, row.getPixel(0, 0));
    }
}
