// Stand-in for Minecraft's GameRenderer: the transparency mode, the lightmap texture, the main target and
// the night vision strength.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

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

    /** 1 while night vision has more than 10 seconds left, then it flickers out. */
    public static float nightVisionScale(LivingEntity entity, float partialTick) {
        MobEffectInstance instance = entity.getEffect(MobEffects.NIGHT_VISION);
        if (instance == null) {
            return 0.0f;
        }
        int left = instance.getDuration();
        return left > 200 ? 1.0f : 0.7f + 0.3f * (float) Math.sin((left - partialTick) * Math.PI * 0.2);
    }
}
