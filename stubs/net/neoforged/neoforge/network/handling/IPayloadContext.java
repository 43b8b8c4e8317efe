// Stand-in for NeoForge's IPayloadContext: the receiving side of one payload, with its player.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();
}
