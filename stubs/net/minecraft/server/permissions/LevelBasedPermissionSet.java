// Stand-in for Minecraft's LevelBasedPermissionSet: permissions by operator level (0 = none, 4 = owner).
package net.minecraft.server.permissions;

public record LevelBasedPermissionSet(int level) implements PermissionSet {
    @Override
    public boolean hasPermission(Permission permission) {
        return level >= permission.level();
    }
}
