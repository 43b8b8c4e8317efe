// Stand-in for Minecraft's ChunkScanAccess: reads stored chunk data without loading the chunk.
package net.minecraft.world.level.chunk.storage;

import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.visitors.StreamTagVisitor;
import net.minecraft.world.level.ChunkPos;

public interface ChunkScanAccess {
    CompletableFuture<Void> scanChunk(ChunkPos pos, StreamTagVisitor visitor);
}
