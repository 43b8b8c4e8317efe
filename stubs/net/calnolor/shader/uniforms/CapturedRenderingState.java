// Stand-in for Calnolor's shader-pack captured rendering state: the per-frame values the pack's
// uniforms read.
package net.calnolor.shader.uniforms;

public class CapturedRenderingState {
    public static final CapturedRenderingState INSTANCE = new CapturedRenderingState();

    private float darknessLightFactor;

    public void setDarknessLightFactor(float factor) {
        this.darknessLightFactor = factor;
    }

    public float getDarknessLightFactor() {
        return darknessLightFactor;
    }
}
