// Stand-in for Minecraft's BakedQuad (model geometry): a quad's four corners, packed texture coordinates, the face it
// belongs to (null: no face) and its material.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.core.Direction;

import org.jspecify.annotations.Nullable;
import org.joml.Vector3fc;

public record BakedQuad(Vector3fc position0, Vector3fc position1, Vector3fc position2, Vector3fc position3,
        long packedUV0, long packedUV1, long packedUV2, long packedUV3, @Nullable Direction direction,
        MaterialInfo materialInfo) {

    /** How the quad is drawn; -1 is no tint. */
    public record MaterialInfo(int tintIndex) {
    }
}
