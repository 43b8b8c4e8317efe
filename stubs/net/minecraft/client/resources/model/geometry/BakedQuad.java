// Stand-in for Minecraft's BakedQuad: four corner positions (block units, 0..1), the face it belongs to
// (null: never culled) and its material (sprite, tint index, section layer).
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

public final class BakedQuad {
    private final Vector3fc[] corners;
    private final @Nullable Direction direction;
    private final MaterialInfo material;

    public BakedQuad(Vector3fc[] corners, @Nullable Direction direction, MaterialInfo material) {
        if (corners.length != 4) throw new IllegalArgumentException("a quad has 4 corners");
        this.corners = corners.clone();
        this.direction = direction;
        this.material = material;
    }

    public Vector3fc position(int corner) {
        return corners[corner];
    }

    public @Nullable Direction direction() {
        return direction;
    }

    public MaterialInfo materialInfo() {
        return material;
    }

    public record MaterialInfo(TextureAtlasSprite sprite, int tintIndex, ChunkSectionLayer layer) {
    }
}
