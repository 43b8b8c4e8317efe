// Stand-in for renderpearl's OpenGL GlStateManager: hands each call on to LWJGL's OpenGL (needs a context).
package com.mojang.renderpearl.backend.opengl;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL14C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;

public final class GlStateManager {
    private GlStateManager() {
    }

    public static void _viewport(int x, int y, int w, int h) { GL11C.glViewport(x, y, w, h); }
    public static void _enableDepthTest() { GL11C.glEnable(GL11C.GL_DEPTH_TEST); }
    public static void _disableDepthTest() { GL11C.glDisable(GL11C.GL_DEPTH_TEST); }
    public static void _depthFunc(int func) { GL11C.glDepthFunc(func); }
    public static void _depthMask(boolean mask) { GL11C.glDepthMask(mask); }

    /** Bits 1, 2, 4, 8: red, green, blue, alpha of one draw buffer. */
    public static void _colorMask(int drawBuffer, int rgba) {
        GL30C.glColorMaski(drawBuffer, (rgba & 1) != 0, (rgba & 2) != 0, (rgba & 4) != 0, (rgba & 8) != 0);
    }

    public static void _enableBlend(int drawBuffer) { GL30C.glEnablei(GL11C.GL_BLEND, drawBuffer); }
    public static void _disableBlend(int drawBuffer) { GL30C.glDisablei(GL11C.GL_BLEND, drawBuffer); }
    public static void _blendFuncSeparate(int srcRgb, int dstRgb, int srcA, int dstA) { GL14C.glBlendFuncSeparate(srcRgb, dstRgb, srcA, dstA); }
    public static void _enableCull() { GL11C.glEnable(GL11C.GL_CULL_FACE); }
    public static void _disableCull() { GL11C.glDisable(GL11C.GL_CULL_FACE); }
    public static void _glBindVertexArray(int vao) { GL30C.glBindVertexArray(vao); }
    public static void _glBindBuffer(int target, int buffer) { GL15C.glBindBuffer(target, buffer); }
    public static void _glBindFramebuffer(int target, int fbo) { GL30C.glBindFramebuffer(target, fbo); }
    public static void _glUseProgram(int program) { GL20C.glUseProgram(program); }
}
