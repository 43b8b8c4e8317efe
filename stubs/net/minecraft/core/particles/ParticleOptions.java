// Stand-in for Minecraft's ParticleOptions: a particle type (only passed around here).
package net.minecraft.core.particles;

public interface ParticleOptions {}
