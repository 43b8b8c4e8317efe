// Stand-in for Minecraft's ProtoChunk: a chunk still being generated.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public class ProtoChunk extends ChunkAccess {
    public ProtoChunk(ChunkPos pos, Object upgradeData, Object heightAccessor, Object containerFactory, Object blendingData) {
        super(pos);
    }
}
