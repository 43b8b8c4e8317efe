// Stand-in for Calnolor's shader-pack world pipeline: what a loaded pack decides about the world pass.
package net.calnolor.shader.pipeline;

public interface WorldRenderingPipeline {
    boolean shouldRenderWeather();
}
