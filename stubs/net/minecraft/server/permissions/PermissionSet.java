// Stand-in for Minecraft's PermissionSet: a set of permissions (passed through only).
package net.minecraft.server.permissions;

public interface PermissionSet {}
