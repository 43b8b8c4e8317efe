// Stand-in for Minecraft's Entity: an entity, with its tick counter.
package net.minecraft.world.entity;

public class Entity {
    public int tickCount;
}
