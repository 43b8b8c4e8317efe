// Stand-in for the mod's shader-pack pipeline entry (net.calnolor.shader is a plain stand-in, see the
// guide): holds the pipeline manager and the pack folder in use, set by code (the example host, a test).
package net.calnolor.shader;

import java.io.IOException;
import java.nio.file.Path;

import net.calnolor.shader.pipeline.PipelineManager;
import net.calnolor.shader.pipeline.ShadedWorldRenderingPipeline;

import org.jspecify.annotations.Nullable;

public final class CalnolorShaders {
    private static final PipelineManager MANAGER = new PipelineManager();
    private static @Nullable Path pack;

    private CalnolorShaders() {
    }

    public static PipelineManager getPipelineManager() {
        return MANAGER;
    }

    /** Uses the pack in this folder (null: none) from now on; needs the game's GL context. */
    public static void load(@Nullable Path folder) throws IOException {
        pack = folder;
        reload();
    }

    /** Reads the pack folder again into a new pipeline; the old one is destroyed. */
    public static void reload() throws IOException {
        if (MANAGER.getPipelineNullable() instanceof ShadedWorldRenderingPipeline old) old.destroy();
        MANAGER.setPipeline(pack == null ? null : ShadedWorldRenderingPipeline.load(pack));
    }
}
