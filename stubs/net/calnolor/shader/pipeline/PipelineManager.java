// Stand-in for the shader-pack pipeline manager: the current world pipeline, or none when no pack is in use.
package net.calnolor.shader.pipeline;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

public final class PipelineManager {
    private @Nullable WorldRenderingPipeline pipeline;

    public void setPipeline(@Nullable WorldRenderingPipeline pipeline) {
        this.pipeline = pipeline;
    }

    public Optional<WorldRenderingPipeline> getPipeline() {
        return Optional.ofNullable(pipeline);
    }

    public @Nullable WorldRenderingPipeline getPipelineNullable() {
        return pipeline;
    }
}
