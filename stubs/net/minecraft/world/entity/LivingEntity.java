// Stand-in for Minecraft's LivingEntity: the active effects, by effect.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

public class LivingEntity extends Entity {
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new HashMap<>();

    public void addEffect(MobEffectInstance instance) {
        effects.put(instance.getEffect(), instance);
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return effects.get(effect);
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return effects.containsKey(effect);
    }

    /** 0 when absent; fades out over the last second (20 ticks) the effect has left. */
    public float getEffectBlendFactor(Holder<MobEffect> effect, float partialTick) {
        MobEffectInstance instance = effects.get(effect);
        return instance == null ? 0.0f : Math.min(1.0f, instance.getDuration() / 20.0f);
    }
}
