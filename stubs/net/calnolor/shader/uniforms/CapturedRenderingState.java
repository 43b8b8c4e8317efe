// Stand-in for the shader pipeline's captured frame state: the gbuffer matrices of the current
// frame (set by the host's frame) and the darkness factor the lightmap reports.
package net.calnolor.shader.uniforms;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public final class CapturedRenderingState {
    public static final CapturedRenderingState INSTANCE = new CapturedRenderingState();

    private Matrix4fc gbufferProjection = new Matrix4f();
    private Matrix4fc gbufferModelView = new Matrix4f();
    private float darknessLightFactor;

    public Matrix4fc getGbufferProjection() {
        return gbufferProjection;
    }

    public void setGbufferProjection(Matrix4fc projection) {
        gbufferProjection = new Matrix4f(projection);
    }

    public Matrix4fc getGbufferModelView() {
        return gbufferModelView;
    }

    public void setGbufferModelView(Matrix4fc modelView) {
        gbufferModelView = new Matrix4f(modelView);
    }

    public void setDarknessLightFactor(float factor) {
        darknessLightFactor = factor;
    }

    public float getDarknessLightFactor() {
        return darknessLightFactor;
    }
}
