// Stand-in for Minecraft's BakedQuad (model geometry): a quad's four corners (block units, 0..1), packed texture
// coordinates, the face it belongs to (null: no face, never culled) and its material (sprite, tint index, layer).
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

import org.jspecify.annotations.Nullable;
import org.joml.Vector3fc;

public record BakedQuad(Vector3fc position0, Vector3fc position1, Vector3fc position2, Vector3fc position3,
        long packedUV0, long packedUV1, long packedUV2, long packedUV3, @Nullable Direction direction,
        MaterialInfo materialInfo) {

    public Vector3fc position(int corner) {
        return switch (corner) {
            case 0 -> position0;
            case 1 -> position1;
            case 2 -> position2;
            case 3 -> position3;
            default -> throw new IndexOutOfBoundsException(corner);
        };
    }

    /** How the quad is drawn; -1 is no tint. */
    public record MaterialInfo(@Nullable TextureAtlasSprite sprite, int tintIndex, ChunkSectionLayer layer) {
        public MaterialInfo(int tintIndex) {
            this(null, tintIndex, ChunkSectionLayer.SOLID);
        }
    }
}
