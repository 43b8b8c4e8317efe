// Stand-in for the shader pipeline's GlFramebuffer: a GL framebuffer object made on first use
// (needs a current GL context).
package net.calnolor.shader.gl.framebuffer;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;

public class GlFramebuffer {
    private int id;

    private int id() {
        if (id == 0) id = GL30C.glGenFramebuffers();
        return id;
    }

    public void addDepthAttachmentBypass(int texture) {
        GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, id());
        GL30C.glFramebufferTexture2D(GL30C.GL_FRAMEBUFFER, GL30C.GL_DEPTH_ATTACHMENT, GL11C.GL_TEXTURE_2D, texture, 0);
    }

    public void bind() {
        GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, id());
    }
}
