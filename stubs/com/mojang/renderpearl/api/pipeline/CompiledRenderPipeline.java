// Stand-in for renderpearl's CompiledRenderPipeline: the pipeline it was compiled from (no program exists).
package com.mojang.renderpearl.api.pipeline;

public record CompiledRenderPipeline(RenderPipeline pipeline) {
}
