// Stand-in for NeoForge's RegisterRenderPipelinesEvent (mod bus): collects the pipelines a mod adds; the host
// compiles them.
package net.neoforged.neoforge.client.event;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.Event;

public class RegisterRenderPipelinesEvent extends Event {
    private final List<RenderPipeline> pipelines = new ArrayList<>();

    public void registerPipeline(RenderPipeline pipeline) {
        if (pipelines.stream().anyMatch(p -> p.location().equals(pipeline.location())))
            throw new IllegalArgumentException("pipeline registered twice: " + pipeline.location());
        pipelines.add(pipeline);
    }

    public List<RenderPipeline> pipelines() {
        return List.copyOf(pipelines);
    }
}
