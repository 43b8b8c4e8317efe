package net.calnolor.farlands.client.iris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import example.GlWindow;
import net.calnolor.farlands.FarlandsSettings;
import net.calnolor.shader.CalnolorShaders;
import net.calnolor.shader.pipeline.ShadedWorldRenderingPipeline;
import net.minecraft.client.Minecraft;
import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.opengl.GL11C;

class IrisLodPathTest {
    private static final int SIZE = 64;
    private static GlWindow window;

    @BeforeAll
    static void context() throws Exception {
        try {
            window = GlWindow.open(SIZE, SIZE);
        } catch (RuntimeException | LinkageError e) {
            assumeTrue(false, "no OpenGL context: " + e);
        }
        var target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        target.width = SIZE;
        target.height = SIZE;
    }

    @BeforeEach
    void samplePack() throws Exception {
        CalnolorShaders.load(Path.of(IrisLodPathTest.class.getResource("/shaderpack").toURI()));
    }

    @AfterAll
    static void close() {
        if (window != null) window.close();
    }

    /** A quad facing the camera (+z) in the LOD vertex layout: x0..x1, y0..y1 (y stored + 2048) at z 0. */
    private static void quad(ByteBuffer b, int x0, int y0, int x1, int y1, int rgb) {
        int[][] corners = {{x0, y0}, {x1, y0}, {x1, y1}, {x0, y1}};
        for (int[] c : corners) {
            b.putShort((short) c[0]).putShort((short) (c[1] + 2048)).putShort((short) 0).putShort((short) 0xF);
            b.put((byte) (rgb >> 16)).put((byte) (rgb >> 8)).put((byte) rgb).put((byte) 255);
            b.putInt(0);
        }
    }

    /** The pack's colortex0 at (x, y), each channel within 1 of the expected (blending rounds either way). */
    private static void assertPixel(int[] rgb, int x, int y) {
        ByteBuffer rgba = ByteBuffer.allocateDirect(SIZE * SIZE * 4);
        var pipeline = (ShadedWorldRenderingPipeline) CalnolorShaders.getPipelineManager().getPipelineNullable();
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, pipeline.colorTarget(0));
        GL11C.glGetTexImage(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, rgba);
        int i = (y * SIZE + x) * 4;
        for (int c = 0; c < 3; c++) assertEquals(rgb[c], rgba.get(i + c) & 255, 1, "channel " + c + " at " + x + "," + y);
    }

    @Test
    void drawsTilesThroughThePackNearestInFront() {
        IrisLodPath path = new IrisLodPath();
        assertTrue(path.active());
        ByteBuffer data = ByteBuffer.allocateDirect(3 * 64).order(ByteOrder.nativeOrder());
        quad(data, 0, -10, 20, 10, 0xFF0000); // near solid tile, 100 blocks ahead
        quad(data, 0, -150, 300, 150, 0x00FF00); // far solid tile behind it, 300 ahead
        quad(data, 0, -10, 150, 10, 0x0000FF); // water, 200 ahead, from the centre to the right
        int vao = path.upload(data.flip(), 3)[1];
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(90), 1, 0.05F, 1000);
        var pipeline = (ShadedWorldRenderingPipeline) CalnolorShaders.getPipelineManager().getPipelineNullable();
        pipeline.renderLevel(projection, new Matrix4f(), () -> {
            path.frame(16, 1000);
            path.begin(false, 16);
            path.draw(false, vao, -10, -2048, -100, 0, 1); // the near one first: the far one must fail the depth test
            path.draw(false, vao, -150, -2048, -300, 1, 1);
            path.end(false);
            path.begin(true, 16);
            path.draw(true, vao, 0, -2048, -200, 2, 1);
            path.end(true);
        });
        assertPixel(new int[] {255, 0, 0}, 32, 32); // the near tile hides the far one and the water
        assertPixel(new int[] {0, 255, 0}, 40, 20); // only the far tile
        assertPixel(new int[] {0, 127, 127}, 40, 32); // half-transparent water over the far tile
        assertPixel(new int[] {0, 0, 0}, 1, 1); // no tile
        path.close();
    }

    @Test
    void aProgramThatDoesNotCompileLeavesTheNormalPath(@TempDir Path pack) throws Exception {
        Files.createDirectories(pack.resolve("shaders"));
        Files.writeString(pack.resolve("shaders/dh_terrain.vsh"), "#version 330 core\nvoid main() { nope; }\n");
        Files.writeString(pack.resolve("shaders/dh_terrain.fsh"), "#version 330 core\nvoid main() {}\n");
        CalnolorShaders.load(pack);
        IrisLodPath path = new IrisLodPath();
        assertFalse(path.active());
        assertFalse(path.active()); // the failed pipeline is not set up again
        path.close();
    }

    @Test
    void togglingFarlandsReloadsThePackInUse() {
        IrisLodPath path = new IrisLodPath();
        assertTrue(path.active());
        Object before = CalnolorShaders.getPipelineManager().getPipelineNullable();
        path.enabledChanged(!FarlandsSettings.enabled);
        assertNotSame(before, CalnolorShaders.getPipelineManager().getPipelineNullable());
        assertTrue(path.active()); // set up again on the reloaded pack
        path.close();
    }
}
