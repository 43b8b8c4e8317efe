// Stand-in for the shader-pack world pipeline interface.
package net.calnolor.shader.pipeline;

public interface WorldRenderingPipeline {
    boolean shouldRenderWeather();
}
