// Stand-in for Minecraft's Entity: the tick counter.
package net.minecraft.world.entity;

public class Entity {
    public int tickCount;
}
