// Stand-in for the shader-pack public API: a pack is in use while the pipeline manager holds a pipeline.
package net.calnolor.shader.api.v0;

import net.calnolor.shader.CalnolorShaders;

public final class ShaderApi {
    private static final ShaderApi INSTANCE = new ShaderApi();

    public static ShaderApi getInstance() {
        return INSTANCE;
    }

    public boolean isShaderPackInUse() {
        return CalnolorShaders.getPipelineManager().getPipelineNullable() != null;
    }
}
