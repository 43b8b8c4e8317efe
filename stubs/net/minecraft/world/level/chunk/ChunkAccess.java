// Stand-in for Minecraft's ChunkAccess: a 16-wide chunk column holding block states in 16x16x16 sections.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    private final BlockState[][] sections;
    private volatile ChunkStatus status = ChunkStatus.EMPTY;

    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor heights) {
        this.chunkPos = pos;
        this.levelHeightAccessor = heights;
        this.sections = new BlockState[Math.max(0, (heights.getHeight() + 15) >> 4)][];
    }

    public ChunkPos getPos() { return chunkPos; }

    public ChunkStatus getPersistedStatus() { return status; }

    public void setPersistedStatus(ChunkStatus status) { this.status = status; }

    @Override public int getMinY() { return levelHeightAccessor.getMinY(); }

    @Override public int getHeight() { return levelHeightAccessor.getHeight(); }

    public LevelHeightAccessor getHeightAccessorForGeneration() { return this; }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int y = pos.getY() - getMinY();
        if (y < 0 || y >> 4 >= sections.length) return Blocks.VOID_AIR.defaultBlockState();
        BlockState[] section = sections[y >> 4];
        BlockState state = section == null ? null : section[index(pos.getX(), y, pos.getZ())];
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    /** Sets the block; returns the state it replaced, or null outside the chunk's height. */
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        int y = pos.getY() - getMinY();
        // Sets the cell only; Minecraft's chunks also update heightmaps and lighting.
        if (y < 0 || y >> 4 >= sections.length) return null;
        BlockState[] section = sections[y >> 4];
        if (section == null) section = sections[y >> 4] = new BlockState[4096];
        int i = index(pos.getX(), y, pos.getZ());
        BlockState old = section[i];
        section[i] = state;
        return old == null ? Blocks.AIR.defaultBlockState() : old;
    }

    private static int index(int x, int y, int z) { return (y & 15) << 8 | (z & 15) << 4 | x & 15; }

    /** One above the highest block of the column that counts for the heightmap, or the bottom. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // Scans the column top-down on each call, where Minecraft reads a heightmap kept current
        // as blocks are set.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = getMaxY(); y >= getMinY(); y--) {
            if (type.isOpaque().test(getBlockState(pos.set(x, y, z)))) return y + 1;
        }
        return getMinY();
    }
}
