// Stand-in for Minecraft's NameAndId: a player name with id.
package net.minecraft.server.players;

public record NameAndId(String name, java.util.UUID id) {}
