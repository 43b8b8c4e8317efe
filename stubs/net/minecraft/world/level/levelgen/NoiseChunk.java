// Stand-in for Minecraft's NoiseChunk: the samplers of one chunk's noise fill; closed after use.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.densityfunction.DensityBufferPool;
import net.minecraft.world.level.levelgen.densityfunction.DensitySamplerSet;

public final class NoiseChunk implements AutoCloseable {
    private final DensitySamplerSet samplers;
    private final DensityBufferPool pool;
    private final NoiseSettings range;
    private final ChunkPos pos;

    public NoiseChunk(DensitySamplerSet samplers, DensityBufferPool pool, NoiseSettings range, ChunkPos pos) {
        this.samplers = samplers;
        this.pool = pool;
        this.range = range;
        this.pos = pos;
    }

    public DensitySamplerSet samplers() { return samplers; }
    public NoiseSettings range() { return range; }

    @Override
    public void close() { pool.garbageCollect(); }
}
