// Stand-in for Minecraft's TicketType: a kind of chunk ticket that keeps chunks loaded.
package net.minecraft.server.level;

public record TicketType(long timeout, int flags) {
}
