// Stand-in for Minecraft's SpriteContents: a sprite's name, frame size and pixels per mip level (the
// private field byMipLevel is read by reflection), with its animation types (public here, as the mixins
// name them).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.client.resources.metadata.texture.TextureMetadataSection;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.metadata.MetadataSectionType;

public class SpriteContents {
    private final Identifier name;
    private final FrameSize frame;
    private final NativeImage[] byMipLevel;

    public SpriteContents(Identifier name, FrameSize frame, NativeImage image, Optional<AnimationMetadataSection> animation,
                          List<MetadataSectionType.WithValue<?>> extra, Optional<TextureMetadataSection> texture) {
        this.name = name;
        this.frame = frame;
        this.byMipLevel = new NativeImage[] { image };
    }

    public SpriteContents(Identifier name, NativeImage image) {
        this(name, new FrameSize(image.getWidth(), image.getHeight()), image, Optional.empty(), List.of(), Optional.empty());
    }

    public Identifier name() {
        return name;
    }

    public int width() {
        return frame.width();
    }

    public int height() {
        return frame.height();
    }

    public class AnimatedTexture {
    }

    public static class AnimationState {
    }
}
