// Stand-in for Minecraft's MinecraftServer: the server with its registries and structure templates.
package net.minecraft.server;

import java.io.IOException;
import java.net.Proxy;
import java.util.Optional;

import net.minecraft.SystemReport;
import net.minecraft.core.RegistryAccess;
import net.minecraft.data.worldgen.WorldgenBootstrap;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.util.debugchart.SampleLogger;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class MinecraftServer {
    private final StructureTemplateManager templates = new StructureTemplateManager();
    private final boolean singleplayer;

    public MinecraftServer(Thread thread, Object storageSource, Object packRepository, Object worldStem, Optional<?> proxyInfo,
            Proxy proxy, Object fixerUpper, Object services, Object progressFactory, boolean singleplayer,
            Object levelLoadListener) {
        this.singleplayer = singleplayer;
    }

    public boolean isSingleplayer() { return singleplayer; }

    public RegistryAccess.Frozen registryAccess() { return WorldgenBootstrap.registries(); }

    public StructureTemplateManager getStructureTemplateManager() { return templates; }

    protected boolean initServer() throws IOException { return true; }

    public LevelBasedPermissionSet operatorUserPermissions() { return new LevelBasedPermissionSet(4); }

    public PermissionSet getFunctionCompilationPermissions() { return new LevelBasedPermissionSet(2); }

    public boolean shouldRconBroadcast() { return false; }

    protected SampleLogger getTickTimeLogger() { return null; }

    public boolean isTickTimeLoggingEnabled() { return false; }

    public SystemReport fillServerSystemReport(SystemReport report) { return report; }

    public boolean isDedicatedServer() { return false; }

    public int getRateLimitPacketsPerSecond() { return 0; }

    public int getCommandSpamThresholdSeconds() { return 0; }

    public int getChatSpamThresholdSeconds() { return 0; }

    public boolean useNativeTransport() { return false; }

    public boolean isPublished() { return false; }

    public boolean shouldInformAdmins() { return true; }

    public boolean isSingleplayerOwner(NameAndId player) { return singleplayer; }

    public int getMaxPlayers() { return 8; }
}
