// Stand-in for the shader pipeline's DepthTexture: a GL depth texture (needs a current GL context).
package net.calnolor.shader.targets;

import net.calnolor.shader.gl.texture.DepthBufferFormat;

import org.lwjgl.opengl.GL11C;

public class DepthTexture {
    private final int id;

    public DepthTexture(String name, int width, int height, DepthBufferFormat format) {
        id = GL11C.glGenTextures();
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, id);
        GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, format.glInternalFormat, width, height, 0,
                GL11C.GL_DEPTH_COMPONENT, GL11C.GL_FLOAT, (java.nio.ByteBuffer) null);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_NEAREST);
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, 0);
    }

    public int getTextureId() {
        return id;
    }

    public void destroy() {
        GL11C.glDeleteTextures(id);
    }
}
