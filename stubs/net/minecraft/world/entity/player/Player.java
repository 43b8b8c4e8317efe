// Stand-in for Minecraft's Player: a player entity with its profile id.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;

public abstract class Player extends LivingEntity {
    public abstract UUID getUUID();
}
