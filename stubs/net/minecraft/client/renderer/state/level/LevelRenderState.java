// Stand-in for Minecraft's LevelRenderState: what a frame draws of the level (its camera).
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
