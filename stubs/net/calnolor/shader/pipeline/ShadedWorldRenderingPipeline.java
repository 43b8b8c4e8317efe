// Stand-in for a loaded shader pack's world pipeline: its distant-terrain programs read from the pack folder,
// the pack's colour targets (colortex0..7, real GL textures at the main target's size, made on first use) and
// framebuffers drawing into the targets a program's DRAWBUFFERS directive names (needs the GL context).
package net.calnolor.shader.pipeline;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.calnolor.farlands.client.FarlandsClient;
import net.calnolor.shader.gl.framebuffer.GlFramebuffer;
import net.calnolor.shader.shaderpack.programs.ProgramSource;
import net.calnolor.shader.uniforms.CapturedRenderingState;
import net.minecraft.client.Minecraft;

import org.joml.Matrix4fc;
import org.jspecify.annotations.Nullable;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL44C;

public class ShadedWorldRenderingPipeline implements WorldRenderingPipeline {
    private static final Pattern DRAW_BUFFERS = Pattern.compile("DRAWBUFFERS:([0-7]+)");

    private final @Nullable ProgramSource dhTerrain;
    private final @Nullable ProgramSource dhWater;
    private final boolean weather;
    private final int[] colorTargets = new int[8];
    private final List<GlFramebuffer> framebuffers = new ArrayList<>();

    public ShadedWorldRenderingPipeline(@Nullable ProgramSource dhTerrain, @Nullable ProgramSource dhWater, boolean weather) {
        this.dhTerrain = dhTerrain;
        this.dhWater = dhWater;
        this.weather = weather;
    }

    /** The pack in this folder: shaders/dh_terrain.* and shaders/dh_water.* are its distant-terrain programs. */
    public static ShadedWorldRenderingPipeline load(Path pack) throws IOException {
        Path shaders = pack.resolve("shaders");
        return new ShadedWorldRenderingPipeline(ProgramSource.read(shaders, "dh_terrain"), ProgramSource.read(shaders, "dh_water"), true);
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
        Matcher m = DRAW_BUFFERS.matcher(source.getFragmentSource().orElse(""));
        String buffers = m.find() ? m.group(1) : "0";
        int[] textures = new int[buffers.length()];
        for (int i = 0; i < textures.length; i++) textures[i] = colorTarget(buffers.charAt(i) - '0');
        GlFramebuffer framebuffer = new GlFramebuffer();
        framebuffer.drawInto(textures);
        framebuffers.add(framebuffer);
        return framebuffer;
    }

    /**
     * One frame of the level as the pack draws it: the frame's gbuffer matrices are captured and the colour
     * targets cleared, the game's level stage runs (the host's render events), then the distant terrain is drawn
     * (phase 1) and, after the translucent terrain, the distant water (phase 2).
     */
    public void renderLevel(Matrix4fc projection, Matrix4fc modelView, Runnable levelStage) {
        CapturedRenderingState.INSTANCE.setGbufferProjection(projection);
        CapturedRenderingState.INSTANCE.setGbufferModelView(modelView);
        for (int id : colorTargets) if (id != 0) GL44C.glClearTexImage(id, 0, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, (java.nio.ByteBuffer) null);
        levelStage.run();
        FarlandsClient farlands = FarlandsClient.peek();
        if (farlands != null) {
            farlands.irisPhase(1);
            farlands.irisPhase(2);
        }
    }

    /** The GL texture of colortexN, made on first use. */
    public int colorTarget(int index) {
        if (colorTargets[index] == 0) {
            var main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
            int id = GL11C.glGenTextures();
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, id);
            GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA8, main.width, main.height, 0,
                    GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, (java.nio.ByteBuffer) null);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST);
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, 0);
            colorTargets[index] = id;
        }
        return colorTargets[index];
    }

    public void destroy() {
        framebuffers.forEach(GlFramebuffer::destroy);
        framebuffers.clear();
        for (int i = 0; i < 8; i++) if (colorTargets[i] != 0) GL11C.glDeleteTextures(colorTargets[i]);
        java.util.Arrays.fill(colorTargets, 0);
    }
}
