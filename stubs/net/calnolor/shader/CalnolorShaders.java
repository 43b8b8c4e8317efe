// Stand-in for Calnolor's shader-pack pipeline: the entry to its pipeline manager.
package net.calnolor.shader;

import net.calnolor.shader.pipeline.PipelineManager;

public final class CalnolorShaders {
    private static final PipelineManager PIPELINE_MANAGER = new PipelineManager();

    private CalnolorShaders() {
    }

    public static PipelineManager getPipelineManager() {
        return PIPELINE_MANAGER;
    }
}
