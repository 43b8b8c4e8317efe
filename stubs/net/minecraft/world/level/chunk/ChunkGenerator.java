// Stand-in for Minecraft's ChunkGenerator: terrain, biomes and per-biome decoration of a dimension.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import com.mojang.serialization.Codec;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import com.google.common.base.Suppliers;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.FeatureSorter;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

public abstract class ChunkGenerator {
    /**
     * Knows only noise and flat generators; Minecraft resolves the type through its chunk
     * generator registry, which also holds a debug generator.
     */
    public static final Codec<ChunkGenerator> CODEC = Codec.STRING.dispatch("type",
            g -> g instanceof NoiseBasedChunkGenerator ? "noise" : g instanceof FlatLevelSource ? "flat" : null,
            type -> switch (type) {
                case "noise" -> NoiseBasedChunkGenerator.CODEC;
                case "flat" -> FlatLevelSource.CODEC;
                default -> null;
            });

    protected final BiomeSource biomeSource;
    private final Function<Holder<Biome>, BiomeGenerationSettings> generationSettingsGetter;
    private final Supplier<List<FeatureSorter.StepFeatureData>> featuresPerStep;

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
        // Always uses the biome's own settings; Minecraft lets a generator pass its own lookup, as
        // the flat generator does.
        this.generationSettingsGetter = biome -> biome.value().getGenerationSettings();
        this.featuresPerStep = Suppliers.memoize(() -> FeatureSorter.buildFeaturesPerStep(
                List.copyOf(biomeSource.possibleBiomes()), biome -> generationSettingsGetter.apply(biome).features()));
    }

    public BiomeSource getBiomeSource() { return biomeSource; }

    public BiomeGenerationSettings getBiomeGenerationSettings(Holder<Biome> biome) {
        return generationSettingsGetter.apply(biome);
    }

    /** The structure sets whose structures can start in this generator's biomes. */
    public ChunkGeneratorStructureState createState(HolderLookup<StructureSet> sets, RandomState random, long seed) {
        return new ChunkGeneratorStructureState(random, biomeSource, seed, sets.listElements()
                .<Holder<StructureSet>>map(set -> set)
                .filter(set -> set.value().structures().stream().anyMatch(entry -> entry.structure().value().biomes()
                        .iterator().hasNext() && biomeSource.possibleBiomes().stream()
                        .anyMatch(entry.structure().value().biomes()::contains)))
                .toList());
    }

    public abstract int getMinY();

    public abstract int getGenDepth();

    public abstract int getSeaLevel();

    /** One above the column's highest block that counts for the heightmap. */
    public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random);

    public abstract NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random);
}
