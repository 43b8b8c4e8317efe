// Stand-in for the shader pipeline's GlFramebuffer: a GL framebuffer object made on first use
// (needs a current GL context).
package net.calnolor.shader.gl.framebuffer;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL20C;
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

    /** Attaches the textures as colour attachments 0, 1, ... and draws into all of them. */
    public void drawInto(int[] textures) {
        GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, id());
        int[] buffers = new int[textures.length];
        for (int i = 0; i < textures.length; i++) {
            buffers[i] = GL30C.GL_COLOR_ATTACHMENT0 + i;
            GL30C.glFramebufferTexture2D(GL30C.GL_FRAMEBUFFER, buffers[i], GL11C.GL_TEXTURE_2D, textures[i], 0);
        }
        GL20C.glDrawBuffers(buffers);
    }

    public void bind() {
        GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, id());
    }

    public void destroy() {
        if (id != 0) GL30C.glDeleteFramebuffers(id);
        id = 0;
    }
}
