// Stand-in for Minecraft's Fluid: a fluid kind (named as a tick-access type only).
package net.minecraft.world.level.material;

public class Fluid {}
