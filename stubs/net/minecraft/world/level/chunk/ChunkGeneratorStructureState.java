// Stand-in for Minecraft's ChunkGeneratorStructureState: the structure sets a world can place, with their seed.
package net.minecraft.world.level.chunk;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;

import org.jspecify.annotations.Nullable;

public final class ChunkGeneratorStructureState {
    private final RandomState randomState;
    private final BiomeSource biomeSource;
    private final long levelSeed;
    private final List<Holder<StructureSet>> possibleStructureSets;
    private boolean generated;

    public ChunkGeneratorStructureState(RandomState randomState, BiomeSource biomeSource, long levelSeed,
            List<Holder<StructureSet>> possibleStructureSets) {
        this.randomState = randomState;
        this.biomeSource = biomeSource;
        this.levelSeed = levelSeed;
        this.possibleStructureSets = possibleStructureSets;
    }

    public List<Holder<StructureSet>> possibleStructureSets() { return possibleStructureSets; }

    public long getLevelSeed() { return levelSeed; }

    public RandomState randomState() { return randomState; }

    /** The start chunks of a ring placement; none are placed by the stand-in. */
    public @Nullable List<ChunkPos> getRingPositionsFor(ConcentricRingsStructurePlacement placement) {
        // Gives an empty list for a listed placement, where Minecraft computes ring start chunks
        // from the seed.
        return possibleStructureSets.stream().anyMatch(set -> set.value().placement() == placement) ? List.of() : null;
    }

    public ChunkPos getDimensionOrigin() { return new ChunkPos(0, 0); }

    /**
     * Only sets a flag; Minecraft starts computing those ring positions here.
     */
    public void ensureStructuresGenerated() { generated = true; }
}
