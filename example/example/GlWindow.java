// The game's window and OpenGL context, as the example host opens it when a shader pack is loaded: a hidden
// GLFW window with a 4.5 core context. GLFW's null platform with EGL needs no X server (Mesa's software
// rasteriser draws), so it also runs in CI.
package example;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

public final class GlWindow implements AutoCloseable {
    private final long handle;

    private GlWindow(long handle) {
        this.handle = handle;
    }

    /** Opens the window and makes its context current on this thread; fails when no context can be made. */
    public static GlWindow open(int width, int height) {
        GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_NULL);
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW did not start");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_CREATION_API, GLFW.GLFW_EGL_CONTEXT_API);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 4);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 5);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        long handle = GLFW.glfwCreateWindow(width, height, "Calnolor", 0L, 0L);
        if (handle == 0L) {
            GLFW.glfwTerminate();
            throw new IllegalStateException("No OpenGL 4.5 context");
        }
        GLFW.glfwMakeContextCurrent(handle);
        GL.createCapabilities();
        return new GlWindow(handle);
    }

    @Override
    public void close() {
        GL.setCapabilities(null);
        GLFW.glfwDestroyWindow(handle);
        GLFW.glfwTerminate();
    }
}
