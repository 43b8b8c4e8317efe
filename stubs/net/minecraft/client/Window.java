// Stand-in for Minecraft's Window: the framebuffer size.
package net.minecraft.client;

public class Window {
    public int width = 1920;
    public int height = 1080;

    public int getHeight() {
        return height;
    }
}
