// Stand-in for Minecraft's LevelChunk: a full chunk of a level, its blocks kept in LevelChunkSections.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Status starts as EMPTY, inherited from ChunkAccess, while Minecraft's LevelChunk always reports
 * FULL.
 */
public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final LevelChunkSection[] sections;

    public LevelChunk(Level level, ChunkPos pos, Holder<Biome> biome) {
        super(pos, level);
        this.level = level;
        this.sections = new LevelChunkSection[level.getHeight() >> 4];
        for (int i = 0; i < sections.length; i++)
            sections[i] = new LevelChunkSection(new PalettedContainer<>(Blocks.AIR.defaultBlockState(), 16), new PalettedContainer<>(biome, 4));
    }

    public Level getLevel() {
        return level;
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int i = (pos.getY() >> 4) - getMinSectionY();
        if (i < 0 || i >= sections.length) return Blocks.VOID_AIR.defaultBlockState();
        return sections[i].getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        int i = (pos.getY() >> 4) - getMinSectionY();
        if (i < 0 || i >= sections.length) return null;
        return sections[i].setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
    }
}
