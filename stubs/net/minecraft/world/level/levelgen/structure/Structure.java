// Stand-in for Minecraft's Structure: a structure kind, with its decoration step and biomes, that can start in a chunk.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.jspecify.annotations.Nullable;

public abstract class Structure {
    /** The stand-in world registers no structure, so no structure kind has a codec here. */
    public static final Codec<Structure> DIRECT_CODEC = Codec.STRING.dispatch("type", s -> null, type -> null);

    private final HolderSet<Biome> biomes;
    private final GenerationStep.Decoration step;

    protected Structure(HolderSet<Biome> biomes, GenerationStep.Decoration step) {
        this.biomes = biomes;
        this.step = step;
    }

    public HolderSet<Biome> biomes() { return biomes; }

    public GenerationStep.Decoration step() { return step; }

    /** The start in the chunk, or StructureStart.INVALID_START. */
    public abstract StructureStart generate(Holder<Structure> self, ResourceKey<Level> dimension, RegistryAccess registries,
            ChunkGenerator generator, BiomeSource biomeSource, Climate.Sampler climate, RandomState random,
            @Nullable StructureTemplateManager templates, long seed, ChunkPos chunk, int references,
            LevelHeightAccessor heights, Predicate<Holder<Biome>> validBiome);
}
