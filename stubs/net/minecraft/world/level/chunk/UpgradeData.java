// Stand-in for Minecraft's UpgradeData: fixes for chunks saved by older versions; EMPTY holds none.
package net.minecraft.world.level.chunk;

public final class UpgradeData {
    public static final UpgradeData EMPTY = new UpgradeData();

    private UpgradeData() {}
}
