// Stand-in for Minecraft's Player: a player entity (passed through only).
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.Entity;

public class Player extends Entity {}
