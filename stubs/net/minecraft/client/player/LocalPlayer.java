// Stand-in for Minecraft's LocalPlayer: the client's own player, with its underwater vision.
package net.minecraft.client.player;

import net.minecraft.world.entity.LivingEntity;

public class LocalPlayer extends LivingEntity {
    /** 0..1: how far the eyes have adapted under water. */
    public float waterVision;

    public float getWaterVision() {
        return waterVision;
    }
}
