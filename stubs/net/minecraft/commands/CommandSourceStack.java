// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, and with what permissions.
package net.minecraft.commands;

import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final CommandSource source;
    private final Vec3 position;
    private final ServerLevel level;
    private final PermissionSet permissions;
    private final MinecraftServer server;

    public CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, PermissionSet permissions,
                              MinecraftServer server) {
        this.source = source;
        this.position = position;
        this.level = level;
        this.permissions = permissions;
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }
    public Vec3 getPosition() { return position; }
    public PermissionSet permissions() { return permissions; }

    /** The broadcast to other operators is not modelled: the message reaches this source. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        source.sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        // Minecraft's sendFailure also checks that the source accepts failures and styles the
        // message red; this stub does neither.
        source.sendSystemMessage(Component.empty().append(message));
    }
}
