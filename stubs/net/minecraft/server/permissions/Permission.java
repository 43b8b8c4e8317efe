// Stand-in for Minecraft's Permission: a command permission, granted from an operator level up.
package net.minecraft.server.permissions;

public record Permission(int level) {
}
