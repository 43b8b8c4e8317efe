// Stand-in for Minecraft's LevelChunkSection: the block states and biomes of a 16x16x16 section.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;
    private final PalettedContainer<Holder<Biome>> biomes;
    private int nonAir;

    public LevelChunkSection(PalettedContainer<BlockState> states, PalettedContainer<Holder<Biome>> biomes) {
        this.states = states;
        this.biomes = biomes;
        for (int i = 0; i < 4096; i++) if (!states.get(i & 15, i >> 8, i >> 4 & 15).isAir()) nonAir++;
    }

    public boolean hasOnlyAir() {
        return nonAir == 0;
    }

    public PalettedContainer<BlockState> getStates() {
        return states;
    }

    public PalettedContainer<Holder<Biome>> getBiomes() {
        return biomes;
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states.get(x, y, z);
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        BlockState old = states.getAndSet(x, y, z, state);
        // Only non-air blocks are counted; Minecraft's section also counts randomly ticking blocks
        // and fluids.
        nonAir += (state.isAir() ? 0 : 1) - (old.isAir() ? 0 : 1);
        return old;
    }

    public Holder<Biome> getNoiseBiome(int qx, int qy, int qz) {
        return biomes.get(qx, qy, qz);
    }
}
