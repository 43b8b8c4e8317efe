// Stand-in for Minecraft's CameraRenderState: the camera of a frame.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    public Frustum cullFrustum;
    public Matrix4f viewRotationMatrix = new Matrix4f();
}
