// Stand-in for Minecraft's TextureAtlasSprite: a sprite's contents and its UV rectangle in the atlas.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public class TextureAtlasSprite {
    private final Identifier atlas;
    private final SpriteContents contents;
    private final float u0, v0, u1, v1;

    /**
     * Takes the UV rectangle directly; Minecraft's constructor computes it from the sprite's
     * position and the atlas size.
     */
    public TextureAtlasSprite(Identifier atlas, SpriteContents contents, float u0, float v0, float u1, float v1) {
        this.atlas = atlas;
        this.contents = contents;
        this.u0 = u0;
        this.v0 = v0;
        this.u1 = u1;
        this.v1 = v1;
    }

    public Identifier atlasLocation() {
        return atlas;
    }

    public SpriteContents contents() {
        return contents;
    }

    public float getU0() {
        return u0;
    }

    public float getV0() {
        return v0;
    }

    public float getU1() {
        return u1;
    }

    public float getV1() {
        return v1;
    }
}
