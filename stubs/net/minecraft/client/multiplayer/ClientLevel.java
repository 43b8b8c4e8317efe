// Stand-in for Minecraft's ClientLevel: the client's world, with what the lightmap reads.
package net.minecraft.client.multiplayer;

import net.minecraft.client.renderer.EndFlashState;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.dimension.DimensionType;

public class ClientLevel extends Level {
    private final ChunkSource chunkSource = new ChunkSource() {};
    private final EndFlashState endFlashState = new EndFlashState();
    /** 0 at full daylight, 1 at full night. */
    public float skyDarken;

    public ClientLevel(DimensionType dimensionType) {
        this.dimensionType = dimensionType;
    }

    @Override
    public boolean isClientSide() {
        return true;
    }

    /** No chunks are held on the stand-in client. */
    @Override
    public ChunkSource getChunkSource() {
        return chunkSource;
    }

    public EndFlashState endFlashState() {
        return endFlashState;
    }

    public float getSkyDarken() {
        return skyDarken;
    }
}
