// Stand-in for Minecraft's GameRenderer: the transparency mode, the lightmap texture and the main target.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public class GameRenderer {
    /** Improved transparency draws translucent terrain in its own layer; off by default. */
    public boolean improvedTransparency;
    private final GpuTextureView lightmap = new GpuTextureView(new GpuTexture("Lightmap", 16, 16, 1));
    private final RenderTarget mainTarget = new RenderTarget(1920, 1080);

    public boolean useImprovedTransparency() {
        return improvedTransparency;
    }

    public GpuTextureView lightmap() {
        return lightmap;
    }

    public RenderTarget mainRenderTarget() {
        return mainTarget;
    }
}
