// Stand-in for Minecraft's FlatLevelSource: a generator of fixed layers, the same in every column.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.mojang.serialization.MapCodec;
import java.util.List;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class FlatLevelSource extends ChunkGenerator {
    private final List<BlockState> layers;

    public static final MapCodec<FlatLevelSource> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            BiomeSource.CODEC.fieldOf("biome_source").forGetter(FlatLevelSource::getBiomeSource),
            BlockState.CODEC.listOf().fieldOf("layers").forGetter((FlatLevelSource f) -> f.layers)).apply(i, FlatLevelSource::new));

    /** Layers from the bottom of the level up. */
    public FlatLevelSource(BiomeSource biomes, List<BlockState> layers) {
        super(biomes);
        this.layers = List.copyOf(layers);
    }

    @Override public int getMinY() { return -64; }
    @Override public int getGenDepth() { return 384; }
    @Override public int getSeaLevel() { return -63; }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        for (int i = layers.size() - 1; i >= 0; i--) {
            if (type.isOpaque().test(layers.get(i))) return level.getMinY() + i + 1;
        }
        return level.getMinY();
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        // Minecraft's flat generator cuts the column to the level height, but this stub returns
        // every layer even when the list is taller than the level.
        return new NoiseColumn(level.getMinY(), layers.toArray(new BlockState[0]));
    }
}
