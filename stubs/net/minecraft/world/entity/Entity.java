// Stand-in for Minecraft's Entity: an entity with its position and tick counter.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public class Entity {
    public Vec3 position = Vec3.ZERO;
    public int tickCount;

    public int getBlockX() {
        return (int) Math.floor(position.x);
    }

    public int getBlockZ() {
        return (int) Math.floor(position.z);
    }
}
