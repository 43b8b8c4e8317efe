// Stand-in for Minecraft's Entity: an entity (passed through only).
package net.minecraft.world.entity;

public class Entity {}
