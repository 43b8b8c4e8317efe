// Stand-in for Calnolor's shader-pack pipeline manager: holds the active pipeline, set by code (none
// while no pack is loaded).
package net.calnolor.shader.pipeline;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

public class PipelineManager {
    private @Nullable WorldRenderingPipeline pipeline;

    public Optional<WorldRenderingPipeline> getPipeline() {
        return Optional.ofNullable(pipeline);
    }

    public void setPipeline(@Nullable WorldRenderingPipeline pipeline) {
        this.pipeline = pipeline;
    }
}
