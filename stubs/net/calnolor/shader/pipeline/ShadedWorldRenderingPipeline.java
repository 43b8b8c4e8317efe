// Stand-in for a loaded shader pack's world pipeline: its distant-terrain programs as given, and
// framebuffers made for them.
package net.calnolor.shader.pipeline;

import java.util.Optional;

import net.calnolor.shader.gl.framebuffer.GlFramebuffer;
import net.calnolor.shader.shaderpack.programs.ProgramSource;

import org.jspecify.annotations.Nullable;

public class ShadedWorldRenderingPipeline implements WorldRenderingPipeline {
    private final @Nullable ProgramSource dhTerrain;
    private final @Nullable ProgramSource dhWater;
    private final boolean weather;

    public ShadedWorldRenderingPipeline(@Nullable ProgramSource dhTerrain, @Nullable ProgramSource dhWater, boolean weather) {
        this.dhTerrain = dhTerrain;
        this.dhWater = dhWater;
        this.weather = weather;
    }

    @Override
    public boolean shouldRenderWeather() {
        return weather;
    }

    public Optional<ProgramSource> getDHTerrainShader() {
        return Optional.ofNullable(dhTerrain);
    }

    public Optional<ProgramSource> getDHWaterShader() {
        return Optional.ofNullable(dhWater);
    }

    public GlFramebuffer createDHFramebuffer(ProgramSource source, boolean translucent) {
        return new GlFramebuffer();
    }
}
