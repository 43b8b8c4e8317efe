// Stand-in for Minecraft's LevelBasedPermissionSet: permissions granted by an operator level.
package net.minecraft.server.permissions;

public record LevelBasedPermissionSet(int level) implements PermissionSet {
    @Override
    public boolean hasPermission(Permission permission) {
        return level >= permission.level();
    }
}
