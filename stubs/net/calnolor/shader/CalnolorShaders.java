// Stand-in for the mod's shader-pack pipeline entry (net.calnolor.shader is a plain stand-in, see the
// guide): holds the pipeline manager; the active pipeline is set by code (the example host, a test).
package net.calnolor.shader;

import java.io.IOException;

import net.calnolor.shader.pipeline.PipelineManager;

public final class CalnolorShaders {
    private static final PipelineManager MANAGER = new PipelineManager();
    /** How often the pack was reloaded. */
    public static int reloads;

    private CalnolorShaders() {
    }

    public static PipelineManager getPipelineManager() {
        return MANAGER;
    }

    public static void reload() throws IOException {
        reloads++;
    }
}
