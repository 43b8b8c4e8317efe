// Stand-in for Minecraft's ClientLevel: the client's world, with what the lightmap reads.
package net.minecraft.client.multiplayer;

import net.minecraft.client.renderer.EndFlashState;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

public class ClientLevel extends Level {
    private final DimensionType dimensionType;
    private final EndFlashState endFlashState = new EndFlashState();
    /** 0 at full daylight, 1 at full night. */
    public float skyDarken;

    public ClientLevel(DimensionType dimensionType) {
        this.dimensionType = dimensionType;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    public EndFlashState endFlashState() {
        return endFlashState;
    }

    public float getSkyDarken() {
        return skyDarken;
    }
}
