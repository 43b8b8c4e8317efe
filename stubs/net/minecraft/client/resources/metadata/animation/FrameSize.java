// Stand-in for Minecraft's FrameSize: the size of one animation frame.
package net.minecraft.client.resources.metadata.animation;

public record FrameSize(int width, int height) {
}
