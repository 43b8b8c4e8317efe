// Stand-in for Minecraft's EnvironmentAttributeReader: environment attribute lookups (passed through only).
package net.minecraft.world.attribute;

public interface EnvironmentAttributeReader {}
