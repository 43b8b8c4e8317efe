// Stand-in for Minecraft's AbstractTexture: a GPU texture and its view.
package net.minecraft.client.renderer.texture;

import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

/**
 * Builds a view over the texture in the constructor; subclasses may replace both fields.
 */
public class AbstractTexture {
    protected GpuTexture texture;
    protected GpuTextureView view;

    public AbstractTexture(GpuTexture texture) {
        this.texture = texture;
        this.view = new GpuTextureView(texture);
    }

    public GpuTexture getTexture() {
        return texture;
    }

    public GpuTextureView getTextureView() {
        return view;
    }
}
