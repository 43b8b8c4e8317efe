// Stand-in for Minecraft's GameRenderer: the night vision strength.
package net.minecraft.client.renderer;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

public class GameRenderer {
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
