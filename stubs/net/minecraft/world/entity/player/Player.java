// Stand-in for Minecraft's Player: a player entity with its profile id.
package net.minecraft.world.entity.player;

import java.util.UUID;

public abstract class Player {
    public abstract UUID getUUID();
}
