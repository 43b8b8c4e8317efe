// Stand-in for the shader pipeline's depth formats, with their GL internal format.
package net.calnolor.shader.gl.texture;

import org.lwjgl.opengl.GL30C;

public enum DepthBufferFormat {
    DEPTH32F(GL30C.GL_DEPTH_COMPONENT32F);

    public final int glInternalFormat;

    DepthBufferFormat(int glInternalFormat) {
        this.glInternalFormat = glInternalFormat;
    }
}
