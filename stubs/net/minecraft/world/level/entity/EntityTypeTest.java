// Stand-in for Minecraft's EntityTypeTest: an entity type filter (passed through only).
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T> {}
