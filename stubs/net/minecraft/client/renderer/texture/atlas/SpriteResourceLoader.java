// Stand-in for Minecraft's SpriteResourceLoader: decodes a PNG resource (javax.imageio) into a NativeImage and
// hands it, with its frame size (the whole image) and no animation, to a sprite factory.
package net.minecraft.client.renderer.texture.atlas;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Optional;

import javax.imageio.ImageIO;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.client.resources.metadata.texture.TextureMetadataSection;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.metadata.MetadataSectionType;
import net.minecraft.server.packs.resources.Resource;

import org.jspecify.annotations.Nullable;

public class SpriteResourceLoader {
    public @Nullable SpriteContents loadSprite(Identifier id, Resource resource, SpriteFactory factory) {
        try (InputStream in = resource.open()) {
            BufferedImage png = ImageIO.read(in);
            if (png == null) throw new IOException("not an image: " + id);
            NativeImage image = new NativeImage(png.getWidth(), png.getHeight(), false);
            for (int y = 0; y < png.getHeight(); y++)
                for (int x = 0; x < png.getWidth(); x++) image.setPixel(x, y, png.getRGB(x, y));
            // Metadata is ignored: no animation, no texture section and the whole image as frame,
            // where Minecraft reads these from the resource.
            return factory.create(id, new FrameSize(png.getWidth(), png.getHeight()), image, Optional.empty(), List.of(), Optional.empty());
        } catch (IOException e) {
            // A read failure throws here; Minecraft logs it and returns null.
            throw new UncheckedIOException(e);
        }
    }

    public interface SpriteFactory {
        @Nullable SpriteContents create(Identifier id, FrameSize frame, NativeImage image, Optional<AnimationMetadataSection> animation,
                                        List<MetadataSectionType.WithValue<?>> extra, Optional<TextureMetadataSection> texture);
    }
}
