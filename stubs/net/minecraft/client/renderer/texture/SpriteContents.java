// Stand-in for Minecraft's SpriteContents: a sprite's name, with its animation types (public here, as
// the mixins name them).
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public class SpriteContents {
    private final Identifier name;

    public SpriteContents(Identifier name) {
        this.name = name;
    }

    public Identifier name() {
        return name;
    }

    public class AnimatedTexture {
    }

    public static class AnimationState {
    }
}
