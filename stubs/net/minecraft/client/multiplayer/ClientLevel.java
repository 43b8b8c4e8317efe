// Stand-in for Minecraft's ClientLevel: the client's world of one dimension, with its chunk cache and
// what the lightmap reads (sky darkness and end flash, set by code).
package net.minecraft.client.multiplayer;

import net.minecraft.client.renderer.EndFlashState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;

public class ClientLevel extends Level {
    private final ClientChunkCache chunks = new ClientChunkCache();
    private final EndFlashState endFlashState = new EndFlashState();
    /** 0 at full daylight, 1 at full night. */
    public float skyDarken;

    public ClientLevel(ResourceKey<Level> dimension, DimensionType type, RegistryAccess registries) {
        this.dimension = dimension;
        this.dimensionType = type;
        this.registryAccess = registries;
    }

    @Override
    public boolean isClientSide() {
        return true;
    }

    @Override
    public ClientChunkCache getChunkSource() {
        return chunks;
    }

    public BlockState getBlockState(BlockPos pos) {
        LevelChunk chunk = chunks.getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? Blocks.VOID_AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    public EndFlashState endFlashState() {
        return endFlashState;
    }

    public float getSkyDarken() {
        return skyDarken;
    }
}
