// Stand-in for Minecraft's Frustum: six planes taken from a view-projection matrix (camera-relative),
// tested against boxes in world blocks.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.joml.FrustumIntersection;
import org.joml.Matrix4fc;

public class Frustum {
    public static final int INSIDE = -2;
    public static final int INTERSECT = -1;
    private final FrustumIntersection planes;
    private final double camX, camY, camZ;

    public Frustum(Matrix4fc viewProjection, double camX, double camY, double camZ) {
        this.planes = new FrustumIntersection(viewProjection);
        this.camX = camX;
        this.camY = camY;
        this.camZ = camZ;
    }

    /** -2 inside, -1 intersecting, otherwise the index of a plane the box lies outside of. */
    public int cubeInFrustum(BoundingBox box) {
        int result = planes.intersectAab((float) (box.minX() - camX), (float) (box.minY() - camY), (float) (box.minZ() - camZ),
                (float) (box.maxX() + 1 - camX), (float) (box.maxY() + 1 - camY), (float) (box.maxZ() + 1 - camZ));
        return result == FrustumIntersection.INSIDE ? INSIDE : result == FrustumIntersection.INTERSECT ? INTERSECT : result;
    }
}
