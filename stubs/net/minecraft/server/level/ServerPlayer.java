// Stand-in for Minecraft's ServerPlayer: a player on the server; chat reaches the listener the
// connection (here: the host) sets.
package net.minecraft.server.level;

import net.minecraft.world.entity.player.Player;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import com.mojang.authlib.GameProfile;
import java.util.UUID;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.world.phys.Vec3;

/**
 * A player with a fixed name, operator level and position, whose command sources carry that level
 * as their permissions.
 */
public class ServerPlayer extends Player implements CommandSource {
    private final ServerLevel level;
    private final String name;
    private final int permissionLevel;
    private Vec3 position = new Vec3(0, 64, 0);
    public Consumer<Component> chatListener = message -> { };
    /** Set when the player joins through a connection. */
    public ServerGamePacketListenerImpl connection;
    private volatile boolean disconnected;

    public ServerPlayer(ServerLevel level, String name, int permissionLevel) {
        this.level = level;
        this.name = name;
        this.permissionLevel = permissionLevel;
    }

    public ServerLevel level() { return level; }

    /** The offline-mode id: derived from the name. */
    @Override
    public UUID getUUID() { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    public GameProfile getGameProfile() { return new GameProfile(getUUID(), name); }

    public boolean hasDisconnected() { return disconnected; }

    /** The player left: its connection closes. */
    public void disconnect() {
        disconnected = true;
        if (connection != null) connection.getConnection().disconnect();
    }
    public Component getName() { return Component.literal(name); }
    public Vec3 position() { return position; }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    /**
     * Messages go to chatListener here, unlike Minecraft, which sends them to the client over the
     * connection.
     */
    @Override
    public void sendSystemMessage(Component message) {
        chatListener.accept(message);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position, level, new LevelBasedPermissionSet(permissionLevel), level.getServer());
    }
}
